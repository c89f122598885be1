package io.galvotro.iptvbuddy.viewer.adapter

/**
 * Card stroke widths in pixels: the adapters destructure it as (normal, selected).
 */
data class StrokeWidths(
    val normal: Int,
    val selected: Int,
)
