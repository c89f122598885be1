/*
 * Wraps a MainActivity as a no-argument function returning its strokeWidths() for the stream list.
 */
package io.galvotro.iptvbuddy.viewer.ui

import io.galvotro.iptvbuddy.viewer.adapter.StrokeWidths

/** Adapter delivering stream stroke widths. */
internal class StreamsStrokeWidthsReference(private val receiver: MainActivity) : () -> StrokeWidths {
    /**
     * Calls through on every invocation, with no caching.
     */
    override fun invoke(): StrokeWidths = receiver.strokeWidths()
}
