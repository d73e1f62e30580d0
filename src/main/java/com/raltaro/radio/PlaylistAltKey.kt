package com.raltaro.radio

// Ключ элемента по его индексу в списке.
class PlaylistAltKey(
    private val key: (TrackHistory) -> Any,
    private val items: List<TrackHistory>
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must give each track a distinct key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
