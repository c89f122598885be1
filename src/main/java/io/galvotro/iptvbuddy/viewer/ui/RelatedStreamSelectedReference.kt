/*
 * Lets a MainActivity act as a (position, RelatedStream) callback, handing both to
 * onRelatedStreamSelected.
 */
package io.galvotro.iptvbuddy.viewer.ui

import io.galvotro.iptvbuddy.viewer.server.websocket.model.RelatedStream

/** Adapter handling related stream selections. */
internal class RelatedStreamSelectedReference(private val receiver: MainActivity) :
    (Int, RelatedStream) -> Unit {
    /**
     * Arguments pass through unchanged; this wrapper does no checks of its own.
     */
    override fun invoke(
        position: Int,
        stream: RelatedStream,
    ): Unit = receiver.onRelatedStreamSelected(position, stream)
}
