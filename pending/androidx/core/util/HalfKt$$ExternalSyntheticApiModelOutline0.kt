/*
 * Wraps single Android platform calls in static helpers: building Typeface, Font, FontFamily and
 * PrecomputedText builders from an existing value, casting untyped objects to listener or callback
 * types, reading an exception's error code and forwarding events to a GNSS measurements callback.
 * The object holds no state, so calls need no particular order.
 */
package androidx.core.util

import android.graphics.ImageDecoder
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.location.GnssMeasurementsEvent
import android.os.OutcomeReceiver
import android.os.flagging.AconfigStorageReadException
import android.text.PrecomputedText
import android.text.TextPaint

object `HalfKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(e: AconfigStorageReadException): Int {
        return e.errorCode
    }

    @JvmStatic
    public fun m(`object`: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // A null argument yields null, and a non-null object of any other type throws
        // ClassCastException.
        return `object` as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    public fun m(family: FontFamily): Typeface.CustomFallbackBuilder {
        return Typeface.CustomFallbackBuilder(family)
    }

    @JvmStatic
    public fun m(font: Font): Font.Builder {
        return Font.Builder(font)
    }

    @JvmStatic
    public fun m_2(font: Font): FontFamily.Builder {
        return FontFamily.Builder(font)
    }

    @JvmStatic
    public fun m_3(`object`: Any?): GnssMeasurementsEvent.Callback? {
        return `object` as GnssMeasurementsEvent.Callback?
    }

    @JvmStatic
    public fun m_4(`object`: Any?): OutcomeReceiver<*, *>? {
        // Only the OutcomeReceiver type itself is checked at runtime; its type arguments are
        // erased, so they are not verified.
        return `object` as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    public fun m(paint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    public fun m(): Class<*> {
        return GnssMeasurementsEvent.Callback::class.java
    }

    @JvmStatic
    public fun m_5() {}

    @JvmStatic
    public fun m(callback: GnssMeasurementsEvent.Callback, status: Int) {
        // The callback's handler runs synchronously on the caller's thread before this returns.
        callback.onStatusChanged(status)
    }

    @JvmStatic
    public fun m(callback: GnssMeasurementsEvent.Callback, event: GnssMeasurementsEvent) {
        callback.onGnssMeasurementsReceived(event)
    }

    @JvmStatic
    public fun `m$1`() {
    }
}
