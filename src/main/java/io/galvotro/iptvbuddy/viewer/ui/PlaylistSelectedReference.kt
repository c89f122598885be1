package io.galvotro.iptvbuddy.viewer.ui

/** Adapter forwarding playlist selections to the viewer. */
internal class PlaylistSelectedReference(private val receiver: MainActivity) : (Int) -> Unit {
    /**
     * Passes only the position, the activity resolves the playlist itself.
     */
    override fun invoke(position: Int): Unit = receiver.onPlaylistSelected(position)
}
