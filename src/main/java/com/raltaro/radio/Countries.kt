package com.raltaro.radio

import java.util.Locale

/**
 * Преобразовать коды стран в список стран без повторов по коду
 */
fun getCountriesFromCodes(
    countryCodes: List<String>
): List<Country> {
    // A code Locale cannot name keeps the code itself as its name.
    val countries = countryCodes.map { code ->
        getCountryByCode(code) ?: Country(
            name = code, // Если название не найдено, используем сам код
            code = code
        )
    }
    // Keeps the first entry for each code in input order. Codes that differ only in case stay
    // separate.
    return countries.distinctBy { it.code }
}

/**
 * Получить название страны по коду через Locale
 */
fun getUserCountryName(countryCode: String): String {
    return try {
        // setRegion throws for codes that are not two letters or three digits. The code itself is
        // returned then.
        val locale = Locale.Builder().setRegion(countryCode).build()
        locale.displayCountry
    } catch (e: Exception) {
        countryCode
    }
}

/**
 * Получить страну по коду через Locale
 */
fun getCountryByCode(countryCode: String): Country? {
    return try {
        val locale = Locale.Builder().setRegion(countryCode).build()
        val displayName = locale.displayCountry
        // displayCountry echoes the code when the region is unknown, so that case counts as not
        // found.
        if (displayName.isNotBlank() && displayName != countryCode) {
            Country(displayName, countryCode)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Получить название страны по коду для отображения
 */
fun getCountryDisplayName(countryCode: String): String {
    val userCountryName = getUserCountryName(countryCode)
    // With an English display locale, "DE" gives "Germany (DE)". An unknown code is shown bare.
    return if (userCountryName.isNotBlank() && userCountryName != countryCode) {
        "$userCountryName ($countryCode)"
    } else {
        countryCode
    }
}

/**
 * Заглушка: список стран никуда не записывается
 */
fun List<Country>.logCountries(
    @Suppress("UNUSED_PARAMETER") tag: String = "CountryList"
) {
}
