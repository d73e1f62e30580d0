package com.raltaro.radio

import com.raltaro.radio.MyServerApi.GenreResponse
import com.raltaro.radio.data.RadioStation
import java.util.zip.GZIPInputStream
import okhttp3.Request

/**
 * One page of the own server: a .json.gz body is gunzipped, any other is unpacked with ZipDecryptor.
 * A failure status or an unreadable body gives null.
 */
private fun fetchPage(url: String, api: MyServerApi): GenreResponse? {
    val response = api.client.newCall(Request.Builder().url(url).build()).execute()
    val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null } ?: return null
    val json = if (url.endsWith(".gz")) GZIPInputStream(bytes.inputStream()).bufferedReader().use { it.readText() }
    else ZipDecryptor.extractZipToString(bytes) ?: return null
    return api.gson.fromJson<GenreResponse>(json, GenreTypeToken().type)
}

/**
 * Like fetchStationsByGenre: the paging fields are cached with the stations when some came back.
 */
internal fun fetchCountry(url: String, api: MyServerApi, countryCode: String, cacheKey: String): List<RadioStation> {
    val page = fetchPage(url, api) ?: return emptyList()
    val stations = page.stations ?: emptyList()
    if (stations.isNotEmpty()) api.saveToCache(cacheKey, stations, page.total, page.hasMore, page.nextOffset)
    return stations
}

/**
 * A failure returns current unchanged. The first page also goes to persistent storage, as the
 * Firebase fallback's does.
 */
internal fun fetchCountryAndGenre(
    url: String,
    api: MyServerApi,
    current: List<RadioStation>?,
    cacheKey: String,
    offset: Int,
    countryCode: String,
    genre: String
): List<RadioStation>? {
    val page = fetchPage(url, api) ?: return current
    val stations = page.stations ?: return current
    if (stations.isNotEmpty()) {
        api.saveToCache(cacheKey, stations, page.total, page.hasMore, page.nextOffset)
        if (offset == 0) StorageManager(api.context).saveCountryGenreCache(countryCode, genre, stations)
    }
    return stations
}

internal fun fetchCountryAndGenreFull(url: String, api: MyServerApi, cacheKey: String): GenreResponse? =
    fetchGenreResponse(url, api, cacheKey)

internal fun fetchGenreResponse(url: String, api: MyServerApi, cacheKey: String): GenreResponse? {
    val page = fetchPage(url, api) ?: return null
    val stations = page.stations ?: emptyList()
    if (stations.isNotEmpty()) api.saveToCache(cacheKey, stations, page.total, page.hasMore, page.nextOffset)
    return page
}
