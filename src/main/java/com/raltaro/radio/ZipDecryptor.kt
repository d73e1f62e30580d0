/*
 * Unpacks the first entry of an in-memory ZIP archive into text or bytes using zip4j, setting a
 * password when the archive is encrypted. Both functions write the data to a temporary file
 * because ZipFile is opened from a File. They read only the first header and delete the temp file
 * on every exit path. They return null for an empty archive or on any exception, such as a wrong
 * password or corrupt data.
 */
package com.raltaro.radio

import java.io.File
import net.lingala.zip4j.ZipFile

object ZipDecryptor {

    private const val TAG = "App"

    /**
     * Default password, used only when the caller passes none and the archive reports encryption.
     */
    private const val ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER"

    /**
     * Расшифровывает ZIP данные и возвращает строку
     */
    fun extractZipToString(zipData: ByteArray, password: String = ZIP_PASSWORD): String? {
        // Declared outside try so the catch block can delete a temp file that was created before a
        // failure.
        var tempZipFile: File? = null
        return try {
            tempZipFile = File.createTempFile("temp_zip_", ".zip")
            tempZipFile.writeBytes(zipData)

            val zipFile = ZipFile(tempZipFile)

            // For unencrypted archives the password is never set, so any password value succeeds.
            if (zipFile.isEncrypted) {
                zipFile.setPassword(password.toCharArray())
            }

            val fileHeaders = zipFile.fileHeaders

            if (fileHeaders.isEmpty()) {
                tempZipFile.delete()
                return null
            }

            // Only the first entry is read; any further entries are ignored.
            val inputStream = zipFile.getInputStream(fileHeaders[0])
            // bufferedReader decodes the entry as UTF-8 by default.
            val resultString = inputStream.use { stream ->
                stream.bufferedReader().readText()
            }

            tempZipFile.delete()
            resultString

        } catch (e: Exception) {
            tempZipFile?.delete()
            null
        }
    }

    /**
     * Расшифровывает ZIP данные и возвращает байты
     */
    fun extractZipToBytes(zipData: ByteArray, password: String = ZIP_PASSWORD): ByteArray? {
        var tempZipFile: File? = null
        return try {
            tempZipFile = File.createTempFile("temp_zip_", ".zip")
            tempZipFile.writeBytes(zipData)

            val zipFile = ZipFile(tempZipFile)

            if (zipFile.isEncrypted) {
                zipFile.setPassword(password.toCharArray())
            }

            val fileHeaders = zipFile.fileHeaders

            if (fileHeaders.isEmpty()) {
                tempZipFile.delete()
                return null
            }

            val inputStream = zipFile.getInputStream(fileHeaders[0])
            val bytes = inputStream.use { it.readBytes() }

            tempZipFile.delete()
            bytes

        } catch (e: Exception) {
            tempZipFile?.delete()
            null
        }
    }
}
