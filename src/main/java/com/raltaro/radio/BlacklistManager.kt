/*
 * Keeps a list of blocked track-name entries, loaded from StorageManager at construction and saved
 * back on every change, and exposes it as a StateFlow. Matching is case-insensitive and works both
 * ways: a name matches when it equals, contains or is contained in any entry. checkTrackAndNotify
 * fires the match listener at most once per 2-second window, and that window is cleared on the
 * main thread.
 */
package com.raltaro.radio

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ==================== УПРАВЛЕНИЕ ЧЁРНЫМ СПИСКОМ ====================
class BlacklistManager(private val context: Context) {
	private val storageManager = StorageManager(context)
	private val _blacklist = MutableStateFlow<List<String>>(emptyList())
	val blacklist: StateFlow<List<String>> = _blacklist.asStateFlow()

	private var onBlacklistMatchListener: ((String) -> Unit)? = null
	private var isProcessingBlacklist = false

	init {
		loadBlacklist()
	}

	private fun loadBlacklist() {
		val blacklistItems = storageManager.getBlacklist()
		_blacklist.value = blacklistItems
	}

	fun setOnBlacklistMatchListener(listener: (String) -> Unit) {
		onBlacklistMatchListener = listener
	}

	fun isTrackBlacklisted(trackName: String): Boolean {
		if (trackName.isBlank()) return false
		// For example, the entry "rock" matches "Rock Song", and the entry "Rock Song" also
		// matches the name "rock".
		return _blacklist.value.any { blacklistedWord ->
			trackName.equals(blacklistedWord, ignoreCase = true) ||
					trackName.contains(blacklistedWord, ignoreCase = true) ||
					blacklistedWord.contains(trackName, ignoreCase = true)
		}
	}

	fun checkTrackAndNotify(trackName: String): Boolean {
		if (trackName.isBlank() || isProcessingBlacklist) return false

		val isBlacklisted = isTrackBlacklisted(trackName)
		if (isBlacklisted) {
			// Later calls return false until the delayed reset below runs, even for other
			// blacklisted names.
			isProcessingBlacklist = true
			onBlacklistMatchListener?.invoke(trackName)
			// Сбрасываем флаг через 2 секунды на главном потоке.
			Handler(Looper.getMainLooper()).postDelayed({
				isProcessingBlacklist = false
			}, 2000)
			return true
		}
		return false
	}

	fun addToBlacklist(trackName: String): Boolean {
		if (trackName.isBlank()) return false
		val trimmedName = trackName.trim()
		// Rejects names already covered by an existing entry under the same two-way rule, which
		// keeps overlapping entries out of the list.
		if (isTrackBlacklisted(trimmedName)) return false
		val newList = _blacklist.value + trimmedName
		_blacklist.value = newList
		storageManager.saveBlacklist(newList)
		// The listener also fires on a manual add, not only from checkTrackAndNotify.
		onBlacklistMatchListener?.invoke(trimmedName)
		return true
	}

	fun removeFromBlacklist(trackName: String): Boolean {
		if (trackName.isBlank()) return false
		// Uses the same two-way rule, so one call can remove several entries; the size check below
		// reports false when nothing was removed.
		val newList = _blacklist.value.filter { item ->
			!(trackName.equals(item, ignoreCase = true) ||
					trackName.contains(item, ignoreCase = true) ||
					item.contains(trackName, ignoreCase = true))
		}
		if (newList.size == _blacklist.value.size) return false
		_blacklist.value = newList
		storageManager.saveBlacklist(newList)
		return true
	}

	fun clearBlacklist() {
		_blacklist.value = emptyList()
		storageManager.saveBlacklist(emptyList())
	}

	fun getBlacklistItems(): List<String> = _blacklist.value

	fun getBlacklist(): List<String> = _blacklist.value

	fun getBlacklistSize(): Int = _blacklist.value.size
}
