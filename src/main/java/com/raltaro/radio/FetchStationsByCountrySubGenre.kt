/*
 * Downloads a country sub-genre station list from the given URL, unpacks the zipped body to JSON
 * and decodes it into a GenreResponse. Non-empty results are written to the cache under cacheKey,
 * and an HTTP error, a missing body or an empty decode yields an empty list.
 */
package com.raltaro.radio

import com.raltaro.radio.MyServerApi.GenreResponse
import com.raltaro.radio.data.RadioStation
import okhttp3.Request

internal suspend fun MyServerApi.fetchStationsByCountrySubGenre(url: String, countryCode: String, subGenre: String, cacheKey: String): List<RadioStation> {
    val request = Request.Builder().url(url).build()
    val response = client.newCall(request).execute()
    if (!response.isSuccessful) {
        response.close()
        return emptyList()
    }
    return response.body?.bytes()?.let { bytes ->
        response.close()
        // A null extraction result returns early from the whole function, before anything is
        // written to the cache.
        val decrypted = ZipDecryptor.extractZipToString(bytes) ?: return emptyList()
        val type = CountrySubGenreTypeToken().type
        val genreResponse = gson.fromJson<GenreResponse>(decrypted, type)
        val stations = genreResponse.stations ?: emptyList()
        genreResponse.total
        genreResponse.hasMore
        genreResponse.nextOffset
        if (stations.isNotEmpty()) {
            saveStationsToCache(cacheKey, stations)
        }
        stations
    } ?: emptyList()
}
