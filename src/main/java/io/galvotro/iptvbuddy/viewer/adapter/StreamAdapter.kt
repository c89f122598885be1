package io.galvotro.iptvbuddy.viewer.adapter

import android.text.format.DateUtils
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
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Stream

class StreamAdapter(
    private val onStreamSelected: (Int, Stream) -> Unit,
    private val strokeWidths: () -> StrokeWidths
) : ListAdapter<StreamAdapter.StreamRow, StreamAdapter.StreamViewHolder>(StreamRowDiffCallback()) {

    /**
     * A stream with the time left to watch, known only for continue-watching rows.
     */
    data class StreamRow(val stream: Stream, val remainingMs: Long?)

    private var selectedIndex = -1
    private var selectionActive = false

    /**
     * [remainingMs] lines up with [streams]; a missing or null value shows no remaining time.
     */
    fun submit(streams: List<Stream>, remainingMs: List<Long?> = emptyList(), selected: Int = 0) {
        val rows = streams.mapIndexed { index, stream -> StreamRow(stream, remainingMs.getOrNull(index)) }
        submitList(rows) {
            selectedIndex = if (itemCount == 0) -1 else selected.coerceIn(0, itemCount - 1)
        }
    }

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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stream, parent, false)
        return StreamViewHolder(view, strokeWidths)
    }

    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
        val row = getItem(position)
        holder.bind(row, position == selectedIndex, selectionActive)
        holder.itemView.setOnClickListener { onStreamSelected(position, row.stream) }
    }

    class StreamViewHolder(
        itemView: View,
        private val strokeWidths: () -> StrokeWidths
    ) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.stream_name)
        private val remainingView: TextView = itemView.findViewById(R.id.stream_remaining)
        private val cardView: MaterialCardView = itemView as MaterialCardView

        fun bind(row: StreamRow, selected: Boolean, active: Boolean) {
            val stream = row.stream
            nameView.text = stream.name?.takeIf { it.isNotBlank() } ?: stream.streamId ?: "-"
            val remainingMs = row.remainingMs
            if (remainingMs != null) {
                remainingView.text = itemView.context.getString(
                    R.string.continue_watching_remaining,
                    DateUtils.formatElapsedTime(remainingMs / 1000),
                )
                remainingView.visibility = View.VISIBLE
            } else {
                remainingView.text = ""
                remainingView.visibility = View.GONE
            }

            val (normalWidth, selectedStrokeWidth) = strokeWidths()
            val ctx = itemView.context
            val selectedStroke = ContextCompat.getColor(ctx, R.color.brand_primary)

            cardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.surface_variant))
            cardView.strokeWidth = normalWidth
            cardView.strokeColor = ContextCompat.getColor(ctx, R.color.chip_surface)
            cardView.cardElevation = 0f
            cardView.isSelected = false

            if (selected) {
                if (active) {
                    cardView.strokeWidth = selectedStrokeWidth
                    cardView.strokeColor = selectedStroke
                    cardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.surface_container))
                    cardView.cardElevation = itemView.resources.getDimension(R.dimen.card_elevation_selected)
                    cardView.isSelected = true
                } else {
                    cardView.strokeColor = ColorUtils.setAlphaComponent(selectedStroke, 120)
                }
            }
            cardView.alpha = if (selected && !active) 0.8f else 1f
        }
    }

    class StreamRowDiffCallback : DiffUtil.ItemCallback<StreamRow>() {
        override fun areItemsTheSame(oldItem: StreamRow, newItem: StreamRow): Boolean {
            return oldItem.stream.streamId == newItem.stream.streamId
        }

        override fun areContentsTheSame(oldItem: StreamRow, newItem: StreamRow): Boolean {
            return oldItem == newItem
        }
    }
}
