/*
 * Shows related streams as cards through a ListAdapter, which diffs new lists asynchronously by
 * matching `streamId` and comparing items with `==`. The selected index and the active flag are
 * kept beside the list, and `submit` applies the selection only once the new list has been
 * committed. The holder uses the same reset-then-highlight steps as the playlist cards. Here,
 * though, unselected cards keep a normal stroke width, and an inactive selection changes only the
 * stroke colour and the alpha. Row titles come from `resolveDisplayName`, which cuts the
 * normalized name out of the full name when something meaningful is left.
 */
package io.galvotro.iptvbuddy.viewer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.server.websocket.model.RelatedStream

class RelatedStreamAdapter(
    private val onStreamSelected: (Int, RelatedStream) -> Unit,
    private val strokeWidths: () -> StrokeWidths
) : ListAdapter<RelatedStream, RelatedStreamAdapter.RelatedStreamViewHolder>(StreamDiffCallback()) {

    /**
     * -1 means no selection; `select` resets it to -1 whenever the current list is empty.
     */
    private var selectedIndex = -1
    private var selectionActive = false

    fun submit(streams: List<RelatedStream>, selected: Int = 0) {
        // The index is set in the commit callback, so the current list is already the new one, and
        // the rows that gain or lose the selection are redrawn. An empty list means no selection.
        submitList(streams) {
            select(selected)
        }
    }

    /**
     * Clamps the index into `currentList` and redraws the old and new rows only when the selection
     * actually moves. Example: 10 on a list of 4 selects 3. It is called from the commit callback
     * in `submit` as well as directly.
     */
    fun select(index: Int) {
        if (currentList.isEmpty()) {
            selectedIndex = -1
            return
        }
        val clamped = index.coerceIn(0, currentList.size - 1)
        if (clamped == selectedIndex) return
        val previous = selectedIndex
        selectedIndex = clamped
        if (previous in currentList.indices) {
            notifyItemChanged(previous)
        }
        notifyItemChanged(selectedIndex)
    }

    fun setSelectionActive(active: Boolean) {
        if (selectionActive == active) return
        val previous = selectedIndex
        selectionActive = active
        if (previous in currentList.indices) {
            notifyItemChanged(previous)
        }
    }

    /**
     * Returns null for any out-of-range index instead of throwing.
     */
    fun itemAt(index: Int): RelatedStream? = currentList.getOrNull(index)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedStreamViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stream, parent, false)
        return RelatedStreamViewHolder(view, strokeWidths)
    }

    override fun onBindViewHolder(holder: RelatedStreamViewHolder, position: Int) {
        val stream = getItem(position)
        holder.bind(stream, position == selectedIndex, selectionActive)
        // A row the diff only moves is not bound again, so the position is read when it is clicked.
        holder.itemView.setOnClickListener { onStreamSelected(holder.bindingAdapterPosition, stream) }
    }

    class RelatedStreamViewHolder(
        itemView: View,
        private val strokeWidths: () -> StrokeWidths
    ) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.stream_name)
        private val remainingView: TextView = itemView.findViewById(R.id.stream_remaining)
        private val cardView: MaterialCardView = itemView as MaterialCardView

        fun bind(stream: RelatedStream, selected: Boolean, active: Boolean) {
            nameView.text = resolveDisplayName(stream)
            // The remaining-time view is always hidden and cleared, so a recycled row never shows
            // text left over from an earlier stream.
            remainingView.visibility = View.GONE
            remainingView.text = ""

            // Unlike playlist cards, both widths are used: unselected streams keep the normal
            // stroke, and selected ones switch to the wider stroke only while active.
            val (normalWidth, selectedStrokeWidth) = strokeWidths()
            val ctx = itemView.context
            val resources = itemView.resources
            val selectedStroke = ContextCompat.getColor(ctx, R.color.brand_primary)
            val normalStroke = ContextCompat.getColor(ctx, R.color.chip_surface)
            val selectedBackground = ContextCompat.getColor(ctx, R.color.surface_container)
            val normalBackground = ContextCompat.getColor(ctx, R.color.surface_variant)
            val selectedElevation = resources.getDimension(R.dimen.card_elevation_selected)

            cardView.setCardBackgroundColor(normalBackground)
            cardView.strokeWidth = normalWidth
            cardView.strokeColor = normalStroke
            cardView.cardElevation = 0f
            cardView.isSelected = false

            if (selected) {
                if (active) {
                    cardView.strokeWidth = selectedStrokeWidth
                    cardView.strokeColor = selectedStroke
                    cardView.setCardBackgroundColor(selectedBackground)
                    cardView.cardElevation = selectedElevation
                    cardView.isSelected = true
                } else {
                    // An inactive selection keeps the normal width and just dims the brand colour
                    // to an alpha of 120.
                    val dimmedStroke = ColorUtils.setAlphaComponent(selectedStroke, 120)
                    cardView.strokeColor = dimmedStroke
                }
            }
            // The whole card is also faded to 0.8 alpha only when it is selected but inactive.
            cardView.alpha = if (selected && !active) 0.8f else 1f
        }
    }

    class StreamDiffCallback : DiffUtil.ItemCallback<RelatedStream>() {
        override fun areItemsTheSame(oldItem: RelatedStream, newItem: RelatedStream): Boolean {
            // Rows with the same id are treated as one item, so a renamed stream is updated in
            // place rather than removed and inserted again; two null ids also count as the same
            // item.
            return oldItem.streamId == newItem.streamId
        }

        override fun areContentsTheSame(oldItem: RelatedStream, newItem: RelatedStream): Boolean {
            // Any difference under `RelatedStream.equals` makes the diff rebind that row.
            return oldItem == newItem
        }
    }

    companion object {
        /**
         * Chooses the title in order: the name without its normalized part, then the name alone,
         * then the normalized name, then the id, then "-". Example: name "Sports HD" with
         * normalized "sports" yields "HD"; name "Channel One | Extra" with normalized "channel
         * one" leaves "| Extra", which becomes "Extra".
         */
        fun resolveDisplayName(stream: RelatedStream): String {
            val normalized = stream.normalizedName?.takeIf { it.isNotBlank() }
            val baseName = stream.name?.takeIf { it.isNotBlank() }

            // Both values are already blank-filtered to null, so this and the next check only test
            // for a missing value.
            if (baseName.isNullOrEmpty()) {
                return normalized ?: stream.streamId?.takeIf { it.isNotBlank() } ?: "-"
            }

            if (normalized.isNullOrEmpty()) {
                return baseName
            }

            val withoutNormalized = removeNormalizedPortion(baseName, normalized)
            // If the normalized text is not found, or nothing but separators remains, the full
            // name is shown unchanged.
            return withoutNormalized ?: baseName
        }

        // Cuts the normalized part (case-insensitive) out of the name; null if nothing meaningful remains.
        private fun removeNormalizedPortion(name: String, normalized: String): String? {
            // The match ignores case letter by letter, so the index and length fit the original
            // name, and the cut keeps its casing.
            val index = name.indexOf(normalized, ignoreCase = true)
            if (index < 0) return null

            val prefix = name.take(index)
            val suffix = name.substring(index + normalized.length)
            // Only leading separators are stripped; trailing ones stay, so "Extra - " plus the cut
            // part gives "Extra -".
            val cleaned = stripLeadingSeparators((prefix + suffix).trim())
            return cleaned.takeIf { it.isNotBlank() }
        }

        private fun stripLeadingSeparators(value: String): String {
            var start = 0
            // Skips any run of whitespace and the listed separator characters at the start; a
            // string made only of these becomes empty and is then rejected as blank.
            while (start < value.length && (value[start].isWhitespace() || value[start] in SEPARATOR_CHARS)) {
                start++
            }
            return value.substring(start).trim()
        }

        private val SEPARATOR_CHARS = charArrayOf('-', '|', ':', '/', '.')
    }
}
