/*
 * Shows playlists as cards in a RecyclerView, keeping its own item list, a selected index and a
 * flag for whether the selection is active. `submit` replaces the whole list and clamps the
 * selection. `setSelectedIndex` and `setSelectionActive` each change one of these values and
 * redraw only the rows they affect. On bind, the holder resets the card to its plain look and then
 * applies either the full highlight (active) or a dimmed stroke with 0.8 alpha (inactive). Clicks
 * report the bound row position to the constructor callback, and the stroke widths are read again
 * on every bind.
 */
package io.galvotro.iptvbuddy.viewer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Playlist

class PlaylistAdapter(
    private val onPlaylistSelected: (Int) -> Unit,
    private val strokeWidths: () -> StrokeWidths
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {

    private val items = mutableListOf<Playlist>()
    /**
     * -1 means no selection; after `submit` or `setSelectedIndex` it is -1 exactly when the list
     * is empty.
     */
    private var selectedIndex = -1
    /**
     * While false, the selected row is drawn dimmed instead of highlighted.
     */
    private var selectionActive = false

    fun submit(playlists: List<Playlist>, selected: Int) {
        val oldSize = items.size
        val previousSelected = selectedIndex

        items.clear()
        items.addAll(playlists)

        val newSize = items.size
        // The requested index is clamped, not rejected: asking for 7 with 3 items selects 2, and
        // any negative value selects 0.
        selectedIndex = when {
            items.isEmpty() -> -1
            else -> selected.coerceIn(0, items.size - 1)
        }

        when {
            // Rows both lists share are redrawn and only the surplus is inserted or removed.
            // Example: going from 3 to 5 items changes 0..2 and inserts 3..4; going from 5 to 3
            // changes 0..2 and removes 3..4.
            oldSize == newSize -> notifyItemRangeChanged(0, newSize)
            oldSize < newSize -> {
                notifyItemRangeChanged(0, oldSize)
                notifyItemRangeInserted(oldSize, newSize - oldSize)
            }
            else -> {
                notifyItemRangeChanged(0, newSize)
                notifyItemRangeRemoved(newSize, oldSize - newSize)
            }
        }

        if (previousSelected != selectedIndex) {
            // The old selected row is only notified if it existed in the old list, which skips the
            // -1 case.
            if (previousSelected in 0 until oldSize) {
                notifyItemChanged(previousSelected)
            }
            if (selectedIndex != -1) {
                notifyItemChanged(selectedIndex)
            }
        }
    }

    fun setSelectedIndex(index: Int) {
        if (items.isEmpty()) {
            selectedIndex = -1
            return
        }
        val clamped = index.coerceIn(0, items.size - 1)
        // Re-selecting the same row after clamping does nothing, so repeated calls cause no
        // redraws.
        if (clamped == selectedIndex) return
        val previous = selectedIndex
        selectedIndex = clamped
        if (previous in items.indices) {
            notifyItemChanged(previous)
        }
        notifyItemChanged(selectedIndex)
    }

    /**
     * Only the selected row's look depends on the active flag, so that is the one row redrawn.
     */
    fun setSelectionActive(active: Boolean) {
        if (selectionActive == active) return
        val previous = selectedIndex
        selectionActive = active
        if (previous in items.indices) {
            notifyItemChanged(previous)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
        return PlaylistViewHolder(view, strokeWidths)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val playlist = items[position]
        val isSelected = position == selectedIndex
        holder.bind(playlist, isSelected, selectionActive)
        // The position is captured at bind time; it stays current because `submit` marks every
        // shared row as changed, so those rows are bound again.
        holder.itemView.setOnClickListener { onPlaylistSelected(position) }
    }

    override fun getItemCount(): Int = items.size

    class PlaylistViewHolder(
        itemView: View,
        private val strokeWidths: () -> StrokeWidths
    ) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.playlist_name)
        private val cardView: MaterialCardView = itemView as MaterialCardView

        fun bind(playlist: Playlist, selected: Boolean, active: Boolean) {
            // A holder with no adapter position falls back to 0, so an unnamed row's label then
            // uses number 1; normally the third row gets argument 3.
            val position = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: 0
            val displayName = playlist.name?.takeIf { it.isNotBlank() }
                ?: itemView.context.getString(R.string.main_playlist_unnamed, position + 1)
            nameView.text = displayName

            // Only the selected width is used here; unselected playlist cards get no stroke at
            // all.
            val (_, selectedStrokeWidth) = strokeWidths()
            val ctx = itemView.context
            val resources = itemView.resources
            val selectedStroke = ContextCompat.getColor(ctx, R.color.brand_primary)
            val normalStroke = ContextCompat.getColor(ctx, R.color.chip_surface)
            val selectedBackground = ContextCompat.getColor(ctx, R.color.surface_container)
            val normalBackground = ContextCompat.getColor(ctx, R.color.surface_variant)
            val selectedElevation = resources.getDimension(R.dimen.card_elevation_selected)

            // Holders are reused, so every property is reset first; otherwise a recycled card
            // would keep the stroke and elevation of an earlier selected row.
            cardView.setCardBackgroundColor(normalBackground)
            cardView.strokeWidth = 0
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
                    // An alpha of 120 out of 255 leaves the brand stroke at about 47% opacity to
                    // mark an inactive selection.
                    val dimmedStroke = ColorUtils.setAlphaComponent(selectedStroke, 120)
                    cardView.strokeWidth = selectedStrokeWidth
                    cardView.strokeColor = dimmedStroke
                }
            }

            cardView.alpha = if (selected && !active) 0.8f else 1f
        }
    }
}
