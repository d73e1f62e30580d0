/*
 * Builds the sub-genre page URL from the main genre, sub-genre and offset, downloads and unpacks
 * the zipped JSON, and caches non-empty station lists under cacheKey. Unlike the other fetchers,
 * it catches any exception, including network errors thrown by execute, and turns it into an empty
 * list.
 */
package com.raltaro.radio

import com.raltaro.radio.MyServerApi.GenreResponse
import com.raltaro.radio.data.RadioStation
import okhttp3.Request

internal suspend fun MyServerApi.fetchStationsBySubGenre(subGenre: String, mainGenre: String, offset: Int, cacheKey: String): List<RadioStation> {
    return try {
        // Names are lowercased and spaces become hyphens, so "Hip Hop" becomes the path segment
        // hip-hop.
        val url = "https://stations.example/app/genres/${mainGenre.lowercase().replace(" ", "-")}/${subGenre.lowercase().replace(" ", "-")}/all/${offset}.json.zip"
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return emptyList()
        }
        return response.body?.bytes()?.let { bytes ->
            response.close()
            val decrypted = ZipDecryptor.extractZipToString(bytes) ?: return emptyList()
            val type = SubGenreTypeToken().type
            val genreResponse = gson.fromJson<GenreResponse>(decrypted, type)
            val stations = genreResponse.stations ?: emptyList()
            if (stations.isNotEmpty()) {
                saveStationsToCache(cacheKey, stations)
            }
            stations
        } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}
