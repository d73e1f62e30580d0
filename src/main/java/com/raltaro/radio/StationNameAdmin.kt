/*
 * Holds user-suggested station names as a JSON list under "pending" in its own preferences file
 * until an admin resolves them. submitForReview appends an entry only when the station has neither
 * an approved fix nor a pending review, so a uuid is never in both stores at once. approveReview
 * removes the entry and passes its name to StationNameFixer, while rejectReview only removes it.
 * Every change rewrites the whole list.
 */
package com.raltaro.radio

import android.content.Context
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Review of station-name fixes: a fix sent by a user waits in the pending list until an admin
 * approves it (it becomes a StationNameFixer fix) or rejects it.
 */
class StationNameAdmin(private val context: Context) {

    data class SubmitResult(val success: Boolean, val message: String)

    private val gson = Gson()
    private val prefs = context.getSharedPreferences("station_name_reviews", Context.MODE_PRIVATE)

    /**
     * StationNameFixer needs a context before loadStationFixes or approveReview reads its
     * preferences, so the constructor sets it.
     */
    init {
        StationNameFixer.initialize(context)
    }

    fun loadStationFixes(): Map<String, String> = StationNameFixer.getFixes()

    fun getPendingReviews(): List<PendingReview> {
        val json = prefs.getString("pending", null) ?: return emptyList()
        // The TypeToken makes Gson rebuild each element as a PendingReview instead of a generic
        // map.
        return gson.fromJson(json, object : TypeToken<List<PendingReview>>() {}.type)
    }

    fun submitForReview(uuid: String, newName: String): SubmitResult {
        if (uuid.isBlank() || newName.isBlank()) return SubmitResult(false, "Empty station or name")
        if (loadStationFixes().containsKey(uuid)) return SubmitResult(false, "Station already has an approved fix")
        if (getPendingReviews().any { it.uuid == uuid }) return SubmitResult(false, "Station already has a pending review")
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The list is read again and written back whole, with the trimmed name and the submission
        // time in epoch milliseconds.
        savePending(getPendingReviews() + PendingReview(uuid, newName.trim(), deviceId, System.currentTimeMillis()))
        return SubmitResult(true, "Submitted for review")
    }

    fun approveReview(uuid: String): Boolean {
        val review = getPendingReviews().firstOrNull { it.uuid == uuid } ?: return false
        // The entry is removed before the fix is stored, and the result comes from
        // StationNameFixer.addFix.
        rejectReview(uuid)
        return StationNameFixer.addFix(uuid, review.suggestedName)
    }

    fun rejectReview(uuid: String): Boolean {
        val pending = getPendingReviews()
        // An unknown uuid returns false and leaves the stored list untouched.
        if (pending.none { it.uuid == uuid }) return false
        savePending(pending.filter { it.uuid != uuid })
        return true
    }

    private fun savePending(reviews: List<PendingReview>) {
        prefs.edit().putString("pending", gson.toJson(reviews)).apply()
    }
}
