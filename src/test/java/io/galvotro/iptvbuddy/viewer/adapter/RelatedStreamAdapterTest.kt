/*
 * Checks how a related stream's label is chosen: the name with its leading normalized part cut
 * off, else the whole name, then the normalized name, the id, and finally a dash.
 */
package io.galvotro.iptvbuddy.viewer.adapter

import io.galvotro.iptvbuddy.viewer.server.websocket.model.RelatedStream
import org.junit.Assert.assertEquals
import org.junit.Test

class RelatedStreamAdapterTest {
    /**
     * Builds a RelatedStream from id, name and normalized name, in that order, and returns the
     * adapter's label for it.
     */
    private fun displayName(name: String?, normalized: String?, id: String? = null) =
        RelatedStreamAdapter.resolveDisplayName(RelatedStream(id, name, normalized))

    @Test
    fun namesCutTheNormalizedPartKeepingCaseAndDroppingLeadingSeparators() {
        assertEquals("HD", displayName("BBC One - HD", "bbc one"))
        assertEquals("Sports :", displayName("Sky | Sports :", "sky"))
        // A dotted capital I lowercases to two characters; the cut still fits the original name.
        assertEquals("HD", displayName("İzmir News HD", "izmir news"))
    }

    @Test
    fun fullNameWhenNothingIsLeftOrNothingMatchesThenNormalizedThenIdThenDash() {
        assertEquals("BBC One", displayName("BBC One", "bbc one"))
        assertEquals("Sky News", displayName("Sky News", "bbc"))
        assertEquals("Sky News", displayName("Sky News", " "))
        // A blank name falls through to the normalized name even though an id is present.
        assertEquals("bbc one", displayName(" ", "bbc one", "9"))
        assertEquals("9", displayName(null, null, "9"))
        assertEquals("-", displayName(null, null, " "))
    }
}
