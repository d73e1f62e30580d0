/*
 * Resolves the user's country code by trying sources in a fixed order and returning the first
 * non-empty answer, with "US" as the last resort. getCountry tries the SIM, then the default
 * Locale, then an IP lookup that suspends on the IO dispatcher. getCountrySync stops after the
 * Locale, so it needs no coroutine or network. Each source catches its own exceptions and returns
 * null, so a failure just hands control to the next source, while getLanguageByCountry separately
 * maps a code to a language name.
 */
package com.raltaro.radio

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object CountryDetector {

    /**
     * Автоматически определяет страну пользователя
     * Использует несколько методов в порядке приоритета:
     * 1. SIM-карта
     * 2. Системный Locale
     * 3. IP-геолокация (fallback)
     */
    suspend fun getCountry(context: Context): String {
        // 1. Пробуем получить страну из SIM-карты
        val countryFromSIM = getCountryFromSIM(context)
        // An empty string counts as no answer, so a SIM that reports "" falls through to the
        // Locale.
        if (!countryFromSIM.isNullOrEmpty()) {
            return countryFromSIM
        }

        // 2. Пробуем получить страну из системного Locale
        val countryFromLocale = getCountryFromLocale()
        // A default locale with no region, such as plain "en", has an empty country and falls
        // through to the next source.
        if (!countryFromLocale.isNullOrEmpty()) {
            return countryFromLocale
        }

        // 3. Пробуем получить страну через IP-геолокацию
        val countryFromIP = getCountryFromIP()
        if (!countryFromIP.isNullOrEmpty()) {
            return countryFromIP
        }

        // 4. Fallback на США
        return "US"
    }

    /**
     * Синхронная версия без IP-геолокации
     */
    fun getCountrySync(context: Context): String {
        // 1. Пробуем получить страну из SIM-карты
        val countryFromSIM = getCountryFromSIM(context)
        if (!countryFromSIM.isNullOrEmpty()) {
            return countryFromSIM
        }

        // 2. Пробуем получить страну из системного Locale
        val countryFromLocale = getCountryFromLocale()
        if (!countryFromLocale.isNullOrEmpty()) {
            return countryFromLocale
        }

        // 3. Fallback на США
        return "US"
    }

    private fun getCountryFromSIM(context: Context): String? {
        return try {
            // The safe cast gives null if the service is absent or of another type, and a
            // lowercase ISO code such as "ru" becomes "RU".
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            telephonyManager?.simCountryIso?.uppercase()
        } catch (e: Exception) {
            null
        }
    }

    private fun getCountryFromLocale(): String? {
        return try {
            Locale.getDefault().country.uppercase()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The blocking execute runs on the IO dispatcher, and the 5-second connect and read timeouts
     * bound the wait; a timeout throws and ends as null.
     */
    private suspend fun getCountryFromIP(): String? = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .addInterceptor(ServerUrlInterceptor)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            
            val request = Request.Builder()
                .url("http://ip-api.com/json/")
                .header("User-Agent", "Android App")
                .build()

            // use closes the response; a non-success status, a null body (JSONObject of "" throws)
            // or an empty countryCode each give null.
            client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val json = org.json.JSONObject(response.body?.string() ?: "")
                json.optString("countryCode", "").takeIf { it.isNotEmpty() }
            } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Определяет язык по коду страны
     */
    fun getLanguageByCountry(countryCode: String): String {
        // Upper-casing lets "de" match "DE"; any unlisted code, such as "SE", gets "english".
        return when (countryCode.uppercase()) {
            "US", "GB", "CA", "AU" -> "english"
            "RU", "BY", "KZ", "UA" -> "russian"
            "DE", "AT", "CH" -> "german"
            "FR", "BE" -> "french"
            "ES", "MX", "AR" -> "spanish"
            "IT" -> "italian"
            "BR", "PT" -> "portuguese"
            "CN", "TW" -> "chinese"
            "JP" -> "japanese"
            "KR" -> "korean"
            "IN" -> "hindi"
            "TR" -> "turkish"
            "NL" -> "dutch"
            "PL" -> "polish"
            else -> "english" // Английский как универсальный язык по умолчанию
        }
    }
}
