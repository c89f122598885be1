package io.galvotro.iptvbuddy.viewer.ui

import io.galvotro.iptvbuddy.viewer.adapter.StrokeWidths

/** Adapter delivering related stream stroke widths. */
internal class RelatedStreamsStrokeWidthsReference(private val receiver: MainActivity) : () -> StrokeWidths {
    /**
     * Same source as the other stroke-width adapters, keeping lists visually consistent.
     */
    override fun invoke(): StrokeWidths = receiver.strokeWidths()
}
