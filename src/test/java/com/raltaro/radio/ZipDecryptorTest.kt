/*
 * Tests ZipDecryptor on real archives built with zip4j, one without a password and one
 * AES-encrypted, reading the single entry back as a string or bytes; a wrong password or bytes
 * that are no archive give null.
 */
package com.raltaro.radio

import java.io.File
import java.nio.file.Files
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ZipDecryptorTest {

    /**
     * Writes the text as stations.json in a temporary folder, zips it, with AES when a password is
     * given, and returns the archive's bytes after deleting the folder.
     */
    private fun archive(text: String, password: String?): ByteArray {
        val dir = Files.createTempDirectory("zip").toFile()
        val entry = File(dir, "stations.json").apply { writeText(text) }
        val zip = File(dir, "a.zip")
        val params = ZipParameters()
        if (password != null) {
            params.isEncryptFiles = true
            params.encryptionMethod = EncryptionMethod.AES
            ZipFile(zip, password.toCharArray()).addFile(entry, params)
        } else {
            ZipFile(zip).addFile(entry, params)
        }
        return zip.readBytes().also { dir.deleteRecursively() }
    }

    @Test
    fun readsFirstEntryOfPlainAndEncryptedArchives() {
        val json = """[{"name":"Радио"}]"""
        // Non-ASCII text must come back unchanged through both the string and the bytes route.
        assertEquals(json, ZipDecryptor.extractZipToString(archive(json, null)))
        assertEquals(json, ZipDecryptor.extractZipToString(archive(json, "secret"), "secret"))
        assertEquals(json, String(ZipDecryptor.extractZipToBytes(archive(json, "secret"), "secret")!!))
    }

    @Test
    fun wrongPasswordOrBrokenDataGiveNull() {
        assertNull(ZipDecryptor.extractZipToString(archive("x", "secret"), "other"))
        // Three bytes that form no archive, read without a password.
        assertNull(ZipDecryptor.extractZipToBytes(byteArrayOf(1, 2, 3)))
    }
}
