/*
 * Helpers that act on a stream's details through an Android Context: copying text to the
 * clipboard, offering a share chooser, and opening a link in a viewer app. Each takes
 * useRussianStrings, which swaps string resources for fixed Russian literals, so the text ignores
 * the device locale.
 */
package com.raltaro.radio

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

// Utility functions for StreamDetails

fun copyToClipboard(context: Context, text: String, useRussianStrings: Boolean = false) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("Stream URL", text)
    // The copied text becomes the primary clip and replaces whatever the clipboard held before.
    clipboard.setPrimaryClip(clip)
    val message = if (useRussianStrings) "URL скопирован" else context.getString(R.string.url_copied)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun shareStream(context: Context, streamUrl: String, trackName: String, stationName: String, useRussianStrings: Boolean = false) {
    val subject = if (useRussianStrings) "Радио поток: $stationName" else context.getString(R.string.radio_stream, stationName)
    val shareText = if (useRussianStrings) {
        "Слушаю '$trackName' на $stationName\nURL потока: $streamUrl\n\nПоделиться через Radio App"
    } else {
        // The resource gets three format arguments in this order: track name, station name, stream
        // URL.
        context.getString(R.string.listening_to, trackName, stationName, streamUrl)
    }
    
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    val chooserTitle = if (useRussianStrings) "Поделиться потоком" else context.getString(R.string.share_stream)
    // Wrapping the intent in a chooser makes the system ask each time which app gets the text.
    context.startActivity(Intent.createChooser(shareIntent, chooserTitle))
}
fun openWebsite(context: Context, url: String, useRussianStrings: Boolean = false) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    } catch (e: Exception) {
        val message = if (useRussianStrings) "Не удалось открыть ссылку" else context.getString(R.string.failed_open_link)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
