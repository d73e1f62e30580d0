/*
 * Holds fixed lookup lists for the radio app: genre names, a Russian-language subgenre set, and
 * country codes. The broad genre list is the source for the default genre list. The other lists
 * are independent literals, so editing one list never changes another. Order is kept exactly as
 * written and no list is sorted.
 */
package com.raltaro.radio

/**
 * These are the same 30 entries, in the same order, as the first 30 of fullGenreList, written out
 * separately. A change to one list must be copied to the other by hand if the two should stay
 * equal.
 */
val GROUPED_GENRES = listOf(
    "News", "Sport", "Pop", "Hits", "Rock", "Classical", "Lounge", "Chillout", "Top40",
    "Jazz", "Blues", "Metal", "Alternative", "Indie", "Electronic", "Dance", "House",
    "Techno", "Trance", "Ambient", "Folk", "Country", "Reggae", "Soul", "Funk",
    "Disco", "Punk", "Grunge", "Emo", "Hardcore"
)

// Cache TTL: 1 day
const val CACHE_TTL_DAILY = 24 * 60 * 60 * 1000L

/**
 * Declared private, so only code in this file can read this value of 20.
 */
private const val PAGE_SIZE = 20

// Full genre list
val fullGenreList = listOf(
    "News", "Sport", "Pop", "Hits", "Rock", "Classical", "Lounge", "Chillout", "Top40",
    "Jazz", "Blues", "Metal", "Alternative", "Indie", "Electronic", "Dance", "House",
    "Techno", "Trance", "Ambient", "Folk", "Country", "Reggae", "Soul", "Funk",
    "Disco", "Punk", "Grunge", "Emo", "Hardcore", "60s", "70s", "80s", "90s",
    "African", "Americana", "Anime", "Bluegrass", "Breakbeat", "Christian", "Club",
    "College", "Comedy", "Discofox", "Downtempo", "Ebm", "Eurodance", "Film", "Gay",
    "Goa", "Gospel", "Gothic", "Greek", "Hardrock", "Hip hop", "Industrial",
    "Instrumental", "Jpop", "Jungle", "Latin", "Mixed", "Musical", "Oldies", "Opera",
    "Polish", "Polka", "Progressive", "Quran", "Rap", "Retro", "Rnb", "Salsa",
    "Schlager", "Ska", "Soundtrack", "Spiritual", "Swing", "Symphonic", "Talk",
    "Urban", "Various", "Wave", "World"
)

// Default genres: the first five of the full list
internal val defaultGenreList = fullGenreList.take(5) // News, Sport, Pop, Hits, Rock

/**
 * The first nine entries match the first nine grouped genres, except that Politics takes the place
 * of Sport. Ukrainian is added as a tenth entry.
 */
val RUSSIAN_SUBGENRES = listOf(
    "News", "Politics", "Pop", "Hits", "Rock", "Classical", "Lounge", "Chillout", "Top40", "Ukrainian"
)

/**
 * Two-letter uppercase codes, kept in the order written rather than alphabetically. The list ends
 * with XX.
 */
val BASE_COUNTRIES = listOf(
    "US", "DE", "RU", "FR", "MX", "GB", "GR", "CN", "AU", "IT", "BR", "CA", "NL", "ES",
    "IN", "PL", "RO", "PH", "AR", "TR", "AE", "ID", "CH", "CO", "CL", "BE", "RS", "HU",
    "UG", "AT", "PT", "UA", "HR", "CZ", "SE", "IE", "PE", "DK", "NZ", "ZA", "TW", "JP",
    "SK", "FI", "VE", "IL", "UY", "EC", "BA", "SI", "LV", "NO", "EE", "KR", "BY", "GH",
    "LT", "DO", "KZ", "LK", "MY", "MD", "KE", "NG", "TN", "GT", "LB", "DZ", "PK", "PY",
    "SV", "MK", "CR", "HN", "ME", "CY", "JM", "EG", "PR", "RE", "VN", "AL", "AZ", "ET",
    "HT", "LU", "SN", "IR", "SY", "MO", "GE", "NP", "PA", "TT", "JO", "NI", "IS", "IQ",
    "CU", "CW", "QA", "TZ", "BH", "BB", "CV", "BD", "AM", "CD", "UM", "AO", "BQ", "MG",
    "MU", "NA", "XK", "KW", "YE", "AS", "VA", "ML", "LC", "SR", "PS", "VC", "KP", "MT",
    "PF", "RW", "UZ", "AQ", "BM", "BS", "KH", "KY", "LY", "MC", "OM", "GY", "CI", "BF",
    "GF", "MN", "MW", "NC", "VI", "AD", "AW", "DM", "GD", "IM", "KG", "MQ", "MZ", "TG",
    "FO", "GI", "GL", "GP", "SM", "ZM", "ZW", "AG", "AI", "BW", "FJ", "IO", "MM", "PG",
    "TM", "VU", "BJ", "BN", "CM", "CX", "ER", "FK", "GU", "KN", "MV", "SC", "BI", "BZ",
    "CF", "LA", "NE", "SD", "SL", "TO", "VG", "YT", "MH", "PM", "PW", "SO", "ST", "AX",
    "CG", "GA", "GG", "GN", "GQ", "GW", "JE", "KI", "KM", "LI", "LS", "MS", "NU", "SH",
    "SS", "SZ", "TD", "TF", "TJ", "WF", "BT", "CC", "CK", "DJ", "FM", "GM", "LR", "MF",
    "MR", "NR", "SB", "SJ", "SX", "TC", "TL", "TV", "XX"
)
