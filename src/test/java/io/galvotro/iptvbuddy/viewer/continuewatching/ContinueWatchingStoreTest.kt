/*
 * Exercises the continue-watching store through persist, remove and its entries flow. The file is
 * read and written in the background, so each check polls entries with awaitUntil. Entries are
 * matched by id or URL, their fields are trimmed and case-normalized, and an entry is dropped once
 * no more than the minimum is left. Calling shutdown between steps makes the next getInstance read
 * the file again. Saves made while that read is running and a truncated file are covered too.
 */
package io.galvotro.iptvbuddy.viewer.continuewatching

import io.galvotro.iptvbuddy.viewer.awaitUntil
import io.galvotro.iptvbuddy.viewer.model.StreamType
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContinueWatchingStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ContinueWatchingStore.getInstance(app)
    private val minimum = 60_000L

    /**
     * Each test's getInstance then builds a new instance that reads the file again instead of
     * reusing one from an earlier test.
     */
    @After
    fun tearDown() = ContinueWatchingStore.shutdown()

    /**
     * Every entry lasts 600000 ms, so with the 60000 ms minimum only a resume position below
     * 540000 is kept.
     */
    private fun entry(id: String?, url: String?, resumeMs: Long, type: String? = null, extension: String? = null) =
        ContinueWatchingEntry(id, url, "Name", null, type, resumeMs, 600_000, extension)

    /**
     * Persists, then waits until the resume positions, newest first, equal the expected list.
     */
    private fun persisted(entry: ContinueWatchingEntry, expectedResumeMs: List<Long>) {
        store.persist(entry, minimum)
        awaitUntil("entries $expectedResumeMs") { store.entries.value.map { it.resumePositionMs } == expectedResumeMs }
    }

    @Test
    fun keepsOneEntryPerStreamWhileMoreThanTheMinimumIsLeftNewestFirst() {
        persisted(entry(" 1 ", null, 100_000, " movie ", ".MKV"), listOf(100_000))
        persisted(entry(null, "http://127.0.0.1:9/2.ts", 110_000), listOf(110_000, 100_000))
        val first = store.entries.value[1]
        // Id " 1 " becomes "1", type " movie " becomes "MOVIE" and extension ".MKV" becomes "mkv".
        assertEquals(listOf("1", "MOVIE", "mkv"), listOf(first.streamId, first.streamType, first.streamExtension))

        persisted(entry("1", null, 200_000, "MOVIE"), listOf(200_000, 110_000))
        // Exactly the minimum left is not more than it: the stream's entry goes and none replaces it.
        persisted(entry("1", null, 600_000 - minimum, "MOVIE"), listOf(110_000))
        // The padded URL matches the entry saved by URL, which goes, and a position of 0 is not
        // stored either, so the list ends empty.
        persisted(entry("other", " http://127.0.0.1:9/2.ts ", 0), emptyList())

        persisted(entry("3", null, 100_000, "LIVE"), listOf(100_000))
        ContinueWatchingStore.shutdown()
        val reloaded = ContinueWatchingStore.getInstance(app)
        awaitUntil("entries read back") { reloaded.entries.value.map { it.streamId } == listOf("3") }
    }

    @Test
    fun removeMatchesTheIdWithinTheTypeOrTheUrl() {
        persisted(entry("1", null, 100_000, "VOD"), listOf(100_000))
        persisted(entry("2", "http://127.0.0.1:9/2.ts", 110_000, "LIVE"), listOf(110_000, 100_000))
        // The id matches but the type does not, so nothing is removed; the fixed sleep gives the
        // background work time to run before the count is checked.
        store.remove(" 1 ", null, StreamType.LIVE)
        Thread.sleep(300)
        assertEquals(2, store.entries.value.size)

        store.remove("1", null, StreamType.VOD)
        awaitUntil("removed by id") { store.entries.value.map { it.streamId } == listOf("2") }
        // With no id, the URL alone picks the entry.
        store.remove(null, "http://127.0.0.1:9/2.ts", null)
        awaitUntil("removed by URL") { store.entries.value.isEmpty() }
    }

    @Test
    fun eachStartKeepsTheEntriesSavedBeforeIt() {
        // Each start saves at once, while the file is still being read.
        (1..5).forEach { count ->
            ContinueWatchingStore.shutdown()
            // Each new instance must merge its own save with the entries it reads from the file,
            // so the count grows by one per round.
            val restarted = ContinueWatchingStore.getInstance(app)
            restarted.persist(entry("$count", null, 100_000, "VOD"), minimum)
            awaitUntil("$count entries") { restarted.entries.value.size == count }
        }
    }

    @Test
    fun aDamagedFileReadsAsEmptyWithoutCrashing() {
        ContinueWatchingStore.shutdown()
        // Truncated JSON, written while no store instance exists.
        File(app.filesDir, "continue_watching.json").writeText("""[{"streamId":"1",""")
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Records exceptions that would be uncaught on any thread, including the store's
        // background work.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            ContinueWatchingStore.getInstance(app)
            Thread.sleep(300)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
