/*
 * Static helpers that create a CloseGuard, unwrap an exception's cause and build a StringJoiner.
 */
package okhttp3

import android.util.CloseGuard

import java.io.IOException
import java.util.StringJoiner

import org.jsoup.UncheckedIOException

object `Headers$Builder$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(): CloseGuard {
        return CloseGuard()
    }

    @JvmStatic
    public fun m(e: UncheckedIOException): IOException? {
        return e.cause
    }

    @JvmStatic
    public fun m(sequence: CharSequence?, sequence1: CharSequence?, sequence2: CharSequence?): StringJoiner {
        // Order is delimiter, prefix, suffix, and StringJoiner throws NullPointerException if any
        // of them is null.
        return StringJoiner(sequence, sequence1, sequence2)
    }
}
