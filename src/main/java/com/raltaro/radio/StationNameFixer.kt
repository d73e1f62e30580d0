/*
 * Keeps station-name fixes as one JSON map from stationuuid to name in the "station_name_fixes"
 * preferences. fixStationName swaps in a stored name and records the station's first name. addFix
 * rewrites the map and then calls every registered listener with the uuid and the trimmed name.
 * approveStationName and rejectStationName first clear the matching pending entry through
 * StationNameAdmin, and approval then adds the fix.
 */
package com.raltaro.radio

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltaro.radio.data.RadioStation

/**
 * Station-name fixes (stationuuid to the corrected name), kept on the device and applied to
 * every station the app plays or lists. Listeners hear of each new name.
 */
object StationNameFixer {
    private val gson = Gson()
    private var appContext: Context? = null
    private val listeners = mutableListOf<(String, String) -> Unit>()

    /**
     * The getter is evaluated on each access, so before initialize runs it falls back to
     * RadioApplication.instance.
     */
    private val prefs: SharedPreferences
        get() = (appContext ?: RadioApplication.instance).getSharedPreferences("station_name_fixes", Context.MODE_PRIVATE)

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /** This device's ANDROID_ID is one of Config.ADMIN_DEVICES. */
    fun isAdminDevice(): Boolean =
        Settings.Secure.getString((appContext ?: RadioApplication.instance).contentResolver, Settings.Secure.ANDROID_ID) in Config.ADMIN_DEVICES

    fun getFixes(): Map<String, String> {
        val json = prefs.getString("fixes", null) ?: return emptyMap()
        return gson.fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
    }

    fun fixStationName(station: RadioStation): RadioStation {
        val fixedName = getFixes()[station.stationuuid] ?: return station
        if (fixedName == station.name) return station
        // originalName keeps the first name seen: "Rock FM" fixed to "Rock FM 101" gets
        // originalName "Rock FM", and a later fix on that copy keeps "Rock FM".
        return station.copy(name = fixedName, originalName = station.originalName ?: station.name)
    }

    fun addFix(uuid: String, newName: String): Boolean {
        if (uuid.isBlank() || newName.isBlank()) return false
        // Adding to the map replaces any earlier fix for the same uuid, because the new pair wins.
        prefs.edit().putString("fixes", gson.toJson(getFixes() + (uuid to newName.trim()))).apply()
        // Iterating over a copy lets a listener remove itself during the callback without changing
        // the list being walked.
        listeners.toList().forEach { it(uuid, newName.trim()) }
        return true
    }

    fun approveStationName(context: Context, uuid: String, originalName: String, approvedName: String, approvedBy: String) {
        initialize(context)
        // The pending entry is cleared first, then the approved name is stored and listeners are
        // notified.
        StationNameAdmin(context).rejectReview(uuid)
        addFix(uuid, approvedName)
    }

    fun rejectStationName(context: Context, uuid: String, rejectedBy: String) {
        initialize(context)
        StationNameAdmin(context).rejectReview(uuid)
    }

    fun addListener(listener: (String, String) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Removal matches by equality, so the caller must pass the same lambda instance that it
     * registered.
     */
    fun removeListener(listener: (String, String) -> Unit) {
        listeners.remove(listener)
    }
}
