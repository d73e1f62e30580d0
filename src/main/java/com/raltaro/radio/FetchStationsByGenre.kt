/*
 * Fetches one page of stations for a genre from the given URL and decodes the zipped JSON
 * response. Non-empty pages are cached together with their paging fields total, hasMore and
 * nextOffset. On an HTTP error it returns an empty list, except for a 404 on a country code, which
 * is retried through getStationsByCountry with the same offset and limit.
 */
package com.raltaro.radio

import com.raltaro.radio.MyServerApi.GenreResponse
import com.raltaro.radio.data.RadioStation
import okhttp3.Request

internal suspend fun MyServerApi.fetchStationsByGenre(url: String, isCountryCode: Boolean, genre: String, offset: Int, limit: Int, cacheKey: String): List<RadioStation> {
    val request = Request.Builder().url(url).build()
    val response = client.newCall(request).execute()
    if (!response.isSuccessful) {
        response.close()

        // A missing genre list for a country code falls back to the country's stations
        if (response.code == 404 && isCountryCode)
            return getStationsByCountry(genre, offset, limit)

        return emptyList()
    }
    return response.body?.bytes()?.let { bytes ->
        response.close()
        val decrypted = ZipDecryptor.extractZipToString(bytes) ?: return emptyList()
        val type = GenreTypeToken().type
        val genreResponse = gson.fromJson<GenreResponse>(decrypted, type)
        val genreStations = genreResponse.stations ?: emptyList()
        val total = genreResponse.total
        val hasMore = genreResponse.hasMore
        val nextOffset = genreResponse.nextOffset
        if (genreStations.isNotEmpty()) {
            // Empty pages are never cached, so a later call requests them from the server again.
            saveToCache(cacheKey, genreStations, total, hasMore, nextOffset)
        }
        genreStations
    } ?: emptyList()
}
