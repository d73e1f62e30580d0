/*
 * Stores one played track with its station and epoch-millisecond timestamp, and renders that
 * timestamp as a label relative to the current local day.
 */
package com.raltaro.radio

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class TrackHistory(
    val trackName: String,
    val stationId: String,
    val stationName: String,
    val streamUrl: String,
    val timestamp: Long,
    val formattedTime: String,
    val formattedDate: String
) {
    /**
     * Labels come from the Russian literals when useRussianStrings is true, otherwise from string
     * resources that take the HH:mm time as their argument.
     */
    fun getDisplayTime(context: Context, useRussianStrings: Boolean = false): String {
        val now = Calendar.getInstance()
        val trackTime = Calendar.getInstance().apply { timeInMillis = timestamp }
        
        val todayYear = now.get(Calendar.YEAR)
        // Days are compared by year plus day-of-year in the default time zone, so crossing
        // midnight, not elapsed hours, decides the bucket.
        val todayDay = now.get(Calendar.DAY_OF_YEAR)
        
        val trackYear = trackTime.get(Calendar.YEAR)
        val trackDay = trackTime.get(Calendar.DAY_OF_YEAR)
        
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val timeStr = timeFormat.format(Date(timestamp))
        
        // The relative branches need equal years, so on January 1 a track from December 31 gets
        // the full date; a future timestamp gives a negative difference and does too.
        return when {
            // Сегодня
            todayYear == trackYear && todayDay == trackDay -> {
                if (useRussianStrings) "Сегодня в $timeStr"
                else context.getString(R.string.today_at, timeStr)
            }
            // Вчера
            todayYear == trackYear && todayDay - trackDay == 1 -> {
                if (useRussianStrings) "Вчера в $timeStr"
                else context.getString(R.string.yesterday_at, timeStr)
            }
            // Позавчера
            todayYear == trackYear && todayDay - trackDay == 2 -> {
                if (useRussianStrings) "Позавчера в $timeStr"
                else context.getString(R.string.day_before_yesterday_at, timeStr)
            }
            // Остальные случаи: полная дата и время
            else -> {
                val dateTimeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                dateTimeFormat.format(Date(timestamp))
            }
        }
    }
}
