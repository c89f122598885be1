package io.galvotro.iptvbuddy.viewer.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import io.galvotro.iptvbuddy.viewer.R
import io.galvotro.iptvbuddy.viewer.server.websocket.model.RelatedStream
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Stream

class StreamAdapter(
    private val onStreamSelected: (Int, Stream) -> Unit,
    private val strokeWidths: () -> StrokeWidths
) : ListAdapter<StreamAdapter.StreamRow, RelatedStreamAdapter.RelatedStreamViewHolder>(StreamRowDiffCallback()) {

    /**
     * A stream with the time left to watch, known only for continue-watching rows.
     */
    data class StreamRow(val stream: Stream, val remainingMs: Long?)

    /**
     * -1 means no row is selected.
     */
    private var selectedIndex = -1
    private var selectionActive = false

    /**
     * [remainingMs] lines up with [streams]; a missing or null value shows no remaining time.
     */
    fun submit(streams: List<Stream>, remainingMs: List<Long?> = emptyList(), selected: Int = 0) {
        val rows = streams.mapIndexed { index, stream -> StreamRow(stream, remainingMs.getOrNull(index)) }
        // Set once the new list is current, redrawing the rows that gain or lose the selection.
        submitList(rows) {
            // Runs after the diff is applied, so clamping uses the new list's size.
            select(selected)
        }
    }

    fun select(index: Int) {
        if (currentList.isEmpty()) {
            selectedIndex = -1
            return
        }
        // With 3 rows, index 7 selects row 2 and -1 selects row 0.
        val clamped = index.coerceIn(0, currentList.size - 1)
        if (clamped == selectedIndex) return
        val previous = selectedIndex
        selectedIndex = clamped
        // After the list shrinks the old index can be past the end, and -1 means there was none.
        if (previous in currentList.indices) {
            notifyItemChanged(previous)
        }
        notifyItemChanged(selectedIndex)
    }

    fun setSelectionActive(active: Boolean) {
        if (selectionActive == active) return
        val previous = selectedIndex
        selectionActive = active
        // Only the selected row looks different when the list gains or loses focus.
        if (previous in currentList.indices) {
            notifyItemChanged(previous)
        }
    }

    // Stream rows look like related-stream rows, so they share that holder and add the time left.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedStreamAdapter.RelatedStreamViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stream, parent, false)
        return RelatedStreamAdapter.RelatedStreamViewHolder(view, strokeWidths)
    }

    override fun onBindViewHolder(holder: RelatedStreamAdapter.RelatedStreamViewHolder, position: Int) {
        val row = getItem(position)
        val stream = row.stream
        holder.bind(RelatedStream(stream.streamId, stream.name, streamType = stream.streamType), position == selectedIndex, selectionActive)
        row.remainingMs?.let { remainingMs ->
            val remainingView = holder.itemView.findViewById<TextView>(R.id.stream_remaining)
            remainingView.text = holder.itemView.context.getString(
                R.string.continue_watching_remaining,
                DateUtils.formatElapsedTime(remainingMs / 1000),
            )
            remainingView.visibility = View.VISIBLE
        }
        // A row the diff only moves is not bound again, so the position is read when it is clicked.
        holder.itemView.setOnClickListener { onStreamSelected(holder.bindingAdapterPosition, stream) }
    }

    class StreamRowDiffCallback : DiffUtil.ItemCallback<StreamRow>() {
        override fun areItemsTheSame(oldItem: StreamRow, newItem: StreamRow): Boolean {
            // Rows match by stream id alone, so any two rows with a null id count as the same
            // item.
            return oldItem.stream.streamId == newItem.stream.streamId
        }

        override fun areContentsTheSame(oldItem: StreamRow, newItem: StreamRow): Boolean {
            // Data-class equality includes remainingMs, so a changed time left rebinds the row.
            return oldItem == newItem
        }
    }
}
