/*
 * Wraps Android window, inset and content constructors in static helpers, each returning the new
 * platform object directly with no state kept between calls.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.Insets
import android.view.ContentInfo
import android.view.RoundedCorner
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

object `HalfKt$$ExternalSyntheticApiModelOutline1` {
    @JvmStatic
    public fun m(data: ClipData, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(data, source)
    }

    @JvmStatic
    public fun m(info: ContentInfo): ContentInfo.Builder {
        return ContentInfo.Builder(info)
    }

    @JvmStatic
    public fun m(first: Int, second: Int, third: Int, fourth: Int): RoundedCorner {
        // Arguments go to the platform constructor in its own order: corner position, radius, then
        // the center's x and y.
        return RoundedCorner(first, second, third, fourth)
    }

    @JvmStatic
    public fun m(): WindowInsets.Builder {
        // Starts from empty insets, unlike the overload below, which starts from the values of an
        // existing WindowInsets.
        return WindowInsets.Builder()
    }

    @JvmStatic
    public fun m(insets: WindowInsets): WindowInsets.Builder {
        return WindowInsets.Builder(insets)
    }

    @JvmStatic
    public fun m(lower: Insets, upper: Insets): WindowInsetsAnimation.Bounds {
        return WindowInsetsAnimation.Bounds(lower, upper)
    }

    @JvmStatic
    public fun m(typeMask: Int, interpolator: Interpolator?, durationMillis: Long): WindowInsetsAnimation {
        // The interpolator may be null and is passed through unchanged, and the duration is in
        // milliseconds.
        return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }

    @JvmStatic
    public fun m_2() {}

    @JvmStatic
    public fun `m$1`() {}

    @JvmStatic
    public fun `m$2`() {
    }
}
