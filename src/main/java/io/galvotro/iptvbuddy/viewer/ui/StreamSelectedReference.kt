/*
 * Lets a MainActivity act as a (position, Stream) callback for selections in the stream list.
 */
package io.galvotro.iptvbuddy.viewer.ui

import io.galvotro.iptvbuddy.viewer.server.websocket.model.Stream

/** Adapter handling stream selections from the list. */
internal class StreamSelectedReference(private val receiver: MainActivity) : (Int, Stream) -> Unit {
    /**
     * Forwards both arguments unchanged to onStreamSelected; nothing is checked here.
     */
    override fun invoke(
        position: Int,
        stream: Stream,
    ): Unit = receiver.onStreamSelected(position, stream)
}
