/*
 * Sends a corrected station name and reports the outcome in a long toast. When effectiveIsAdmin is
 * true, the fix is applied directly through StationNameFixer. Otherwise it is submitted for review
 * through StationNameAdmin, and the failure message is matched against fixed English phrases to
 * pick one of the caller-supplied texts. Any exception turns into an error toast.
 */
package com.raltaro.radio

import android.content.Context

suspend fun submitStationFix(
    effectiveIsAdmin: Boolean,
    uuid: String,
    newName: String,
    context: Context,
    successMessage: String,
    errorMessage: String,
    submittedMessage: String,
    alreadyFixedMessage: String,
    pendingMessage: String,
    useRussianStrings: Boolean
) {
    try {
        if (effectiveIsAdmin) {
            val success = com.raltaro.radio.StationNameFixer.addFix(uuid, newName)
            if (success) {
                android.widget.Toast.makeText(context, successMessage, android.widget.Toast.LENGTH_LONG).show()
            } else {
                android.widget.Toast.makeText(context, errorMessage, android.widget.Toast.LENGTH_LONG).show()
            }
        } else {
            val result = StationNameAdmin(context).submitForReview(uuid, newName)
            if (result.success) {
                android.widget.Toast.makeText(context, submittedMessage, android.widget.Toast.LENGTH_LONG).show()
            } else if (result.message.contains("already has an approved fix")) {
                android.widget.Toast.makeText(context, alreadyFixedMessage, android.widget.Toast.LENGTH_LONG).show()
            } else if (result.message.contains("already has a pending review")) {
                android.widget.Toast.makeText(context, pendingMessage, android.widget.Toast.LENGTH_LONG).show()
            } else {
                // The Russian text is built inline, and otherwise the message fills the
                // main_error_with_message resource.
                val errorMsg = if (useRussianStrings) "❌ Ошибка: ${result.message}" else
                    context.getString(R.string.main_error_with_message, result.message)
                android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        // Only the resource path replaces a null exception message with Unknown error, while the
        // Russian string embeds e.message as it is.
        val errorMsg = if (useRussianStrings) "Ошибка: ${e.message}" else
            context.getString(R.string.main_error_with_message, e.message ?: "Unknown error")
        android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_LONG).show()
    }
}
