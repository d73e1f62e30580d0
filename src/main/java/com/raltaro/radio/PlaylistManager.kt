/*
 * Keeps a per-station history of played track titles as one Gson-encoded JSON list in private
 * SharedPreferences. saveTrack reads the list through getAllTracks, moves a repeated title to the
 * front, caps that station's entries and writes the whole list back through saveAllTracks.
 * getAllTracks returns an in-memory copy for 30 seconds, or 60 seconds when the last read was
 * empty. Otherwise it reparses the stored JSON and drops entries older than three days. The cache
 * fields are shared by every read and write path.
 */
package com.raltaro.radio

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlaylistManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "playlist_prefs",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()

    private val maxTracksPerStation = 30
    private val storageDays = 3

    companion object {
        private const val KEY_PLAYLIST = "playlist_history"
    }

    fun saveTrack(trackName: String, stationId: String, stationName: String, streamUrl: String) {
        val trimmedName = trackName.trim()
        // Rejects placeholder titles: blank text, a lone dash or em dash, a single character, or
        // any string made only of dashes and whitespace. For example "- —" is dropped while "ok"
        // is kept.
        if (trimmedName.isBlank() ||
            trimmedName == "-" ||
            trimmedName == "—" ||
            trimmedName.length < 2 ||
            trimmedName.matches(Regex("^[-—\\s]+$"))
        ) {
            return
        }

        val allTracks = getAllTracks().toMutableList()

        // A title already stored for this station is removed first, so it appears once, at the
        // top, with a fresh timestamp. The same title on another station is left alone.
        val existingIndex = allTracks.indexOfFirst {
            it.trackName == trimmedName && it.stationId == stationId
        }
        if (existingIndex != -1) {
            allTracks.removeAt(existingIndex)
        }

        val timestamp = System.currentTimeMillis()
        // Time and date are formatted once with the device locale and stored with the track.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val playTime = timeFormat.format(Date(timestamp))
        val playDate = dateFormat.format(Date(timestamp))

        val track = TrackHistory(
            trackName = trimmedName,
            stationId = stationId,
            stationName = stationName,
            streamUrl = streamUrl,
            timestamp = timestamp,
            formattedTime = playTime,
            formattedDate = playDate
        )

        // Index 0 holds the newest track, which lets the trim below and getStationHistory keep the
        // most recent entries.
        allTracks.add(0, track)

        // Only this station is capped: with 31 entries after insertion, drop(30) yields the oldest
        // one, which removeAll then deletes from the full list.
        val stationTracks = allTracks.filter { it.stationId == stationId }
        if (stationTracks.size > maxTracksPerStation) {
            val tracksToRemove = stationTracks.drop(maxTracksPerStation)
            allTracks.removeAll(tracksToRemove)
        }

        saveAllTracks(allTracks)
    }

    fun getStationHistory(stationId: String): List<TrackHistory> {
        return getAllTracks()
            .filter { it.stationId == stationId }
            .take(maxTracksPerStation)
    }

    fun getAllTracks(): List<TrackHistory> {
        val now = System.currentTimeMillis()

        // An empty result stays cached for 60 seconds instead of 30, so repeated reads with no
        // history touch preferences less often.
        val currentLimit = if (isEmptyCache) EMPTY_CACHE_DURATION else CACHE_DURATION

        if (cachedTracks != null && (now - cachedTracksTime) < currentLimit) {
            return cachedTracks!!
        }

        val json = prefs.getString(KEY_PLAYLIST, null)
        if (json == null) {
            cachedTracks = emptyList()
            cachedTracksTime = now
            isEmptyCache = true
            return emptyList()
        }

        return try {
            val type = object : TypeToken<List<TrackHistory>>() {}.type
            val allTracks: List<TrackHistory> = gson.fromJson(json, type)

            // The cutoff is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms back. Old entries remain in
            // the stored JSON until the next save writes back this filtered list.
            val cutoffDate = System.currentTimeMillis() - (storageDays * 24 * 60 * 60 * 1000L)
            val recentTracks = allTracks.filter { it.timestamp > cutoffDate }

            cachedTracks = recentTracks
            cachedTracksTime = now
            isEmptyCache = recentTracks.isEmpty()

            recentTracks

        } catch (e: Exception) {
            cachedTracks = emptyList()
            cachedTracksTime = now
            isEmptyCache = true
            emptyList()
        }
    }

    fun clearStationHistory(stationId: String) {
        val allTracks = getAllTracks().toMutableList()
        allTracks.count { it.stationId == stationId }
        allTracks.removeAll { it.stationId == stationId }
        saveAllTracks(allTracks)
    }

    fun clearAllHistory() {
        prefs.edit().remove(KEY_PLAYLIST).apply()
        cachedTracks = null
        cachedTracksTime = 0
    }

    /**
     * A null list with time zero forces the next getAllTracks to read preferences.
     */
    private var cachedTracks: List<TrackHistory>? = null
    private var cachedTracksTime: Long = 0

    private val CACHE_DURATION = 30000L

    /**
     * Writes through to both preferences, asynchronously via apply, and the cache. The next
     * getAllTracks within the window therefore returns this list without parsing.
     */
    private fun saveAllTracks(tracks: List<TrackHistory>) {
        val json = gson.toJson(tracks)
        prefs.edit().putString(KEY_PLAYLIST, json).apply()
        cachedTracks = tracks
        cachedTracksTime = System.currentTimeMillis()
        isEmptyCache = tracks.isEmpty()
    }

    private var isEmptyCache = false
    private val EMPTY_CACHE_DURATION = 60000L
}
