/*
 * Shares a local MP3 with one fixed app package. The file is turned into a content URI via this
 * app's FileProvider authority and sent with track and station text in an ACTION_SEND intent,
 * followed by a size Toast. Any exception becomes an error Toast.
 */
package com.raltaro.radio

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

fun sendMp3ToWhatsApp(
    context: Context,
    file: File,
    trackName: String,
    stationName: String,
    streamUrl: String,
    useRussianStrings: Boolean = false
) {
    try {
        // This throws if the file lies outside the provider's configured paths, which sends
        // control to the catch below.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        // Create sharing text
        val sharingText = if (useRussianStrings) {
            "🎵 $trackName\n📻 $stationName\n\n${context.getString(R.string.shared_via_app)}"
        } else {
            "🎵 $trackName\n📻 $stationName\n\n${context.getString(R.string.shared_via_app)}"
        }

        // Toast message
        val toastMessage = if (useRussianStrings) {
            // The size is in whole KiB by integer division, so 1,500,000 bytes shows as 1464.
            context.getString(R.string.sending_mp3, file.length() / 1024)
        } else {
            context.getString(R.string.sending_mp3, file.length() / 1024)
        }

        // Create WhatsApp intent
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/mpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, sharingText)
            setPackage("com.whatsapp")
            // The flag lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        
        context.startActivity(intent)
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
        
    } catch (e: Exception) {
        val errorMessage = if (useRussianStrings) {
            "Ошибка отправки"
        } else {
            context.getString(R.string.send_error)
        }
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
    }
}
