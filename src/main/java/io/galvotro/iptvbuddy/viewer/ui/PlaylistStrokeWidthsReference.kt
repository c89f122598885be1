/*
 * Wraps a MainActivity as a no-argument function that returns the result of its strokeWidths().
 */
package io.galvotro.iptvbuddy.viewer.ui

import io.galvotro.iptvbuddy.viewer.adapter.StrokeWidths

/** Adapter delivering playlist stroke widths. */
internal class PlaylistStrokeWidthsReference(private val receiver: MainActivity) : () -> StrokeWidths {
    /**
     * Calls through each time and caches nothing.
     */
    override fun invoke(): StrokeWidths = receiver.strokeWidths()
}
