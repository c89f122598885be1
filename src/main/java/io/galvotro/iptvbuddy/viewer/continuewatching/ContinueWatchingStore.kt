/*
 * Keeps a list of continue-watching entries in a JSON file under the app's files directory and
 * publishes it through a StateFlow. Construction queues a load of the file. Later persist and
 * remove calls queue tasks on the same scope; each copies the current list, edits it under the
 * mutex, writes the whole list to disk and then publishes it. Entries are sanitized when loaded
 * and when persisted, and are matched for removal by normalized id and type or by exact URL.
 * getInstance hands out one shared instance, and shutdown cancels its pending work and discards
 * it.
 */
package io.galvotro.iptvbuddy.viewer.continuewatching

import android.content.Context
import android.util.Log
import io.galvotro.iptvbuddy.viewer.model.StreamType
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ContinueWatchingStore private constructor(
    context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = defaultJson
) {
    /**
     * Holding the application context rather than the caller's keeps this long-lived singleton
     * from retaining an activity or other short-lived context.
     */
    private val appContext = context.applicationContext
    private val storageFile = File(appContext.filesDir, STORAGE_FILE)
    // One task at a time, in launch order: the initial load ends before any persist or remove
    // reads the entries.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher.limitedParallelism(1))
    private val mutex = Mutex()

    /**
     * Starts empty, so observers see an empty list until the initial load task publishes the
     * file's contents.
     */
    private val _entries = MutableStateFlow<List<ContinueWatchingEntry>>(emptyList())
    val entries: StateFlow<List<ContinueWatchingEntry>> = _entries.asStateFlow()

    init {
        scope.launch {
            _entries.value = loadEntries()
        }
    }

    /**
     * Keeps the entry only when more than minimumRemainingMs is left, and a null remainingMs
     * counts as nothing left. For example, with a minimum of 60000 and 45000 ms remaining, the new
     * entry is not kept, and any stored entry for that stream is still dropped. The call returns
     * at once and the work runs later on the store's scope.
     */
    fun persist(entry: ContinueWatchingEntry, minimumRemainingMs: Long) {
        scope.launch {
            mutex.withLock {
                // The timestamp is set under the lock and the entry goes in first, so the newest
                // write sorts first after the stable descending sort below, even within a millisecond.
                val sanitized = sanitize(entry).copy(updatedAtMs = System.currentTimeMillis())
                val remainingMs = sanitized.remainingMs
                val current = _entries.value.toMutableList()
                // Matching uses the sanitized fields, so a stored entry with the same trimmed id
                // or URL is replaced rather than duplicated.
                val removed = removeExisting(
                    entries = current,
                    streamId = sanitized.streamId,
                    streamUrl = sanitized.streamUrl,
                    streamType = sanitized.streamType
                )

                if (remainingMs != null && remainingMs > minimumRemainingMs) {
                    current.add(0, sanitized)
                    if (current.size > 1) {
                        current.sortByDescending { it.updatedAtMs }
                    }
                    // The file is written before the flow changes. A failed write is only logged,
                    // so the flow still updates while the disk copy stays stale.
                    persistEntries(current)
                    _entries.value = current
                } else if (removed) {
                    persistEntries(current)
                    _entries.value = current
                }
            }
        }
    }

    /**
     * The type is passed by its enum name, and removeExisting lowercases both sides, so the enum's
     * casing need not match the stored string.
     */
    fun remove(streamId: String?, streamUrl: String?, streamType: StreamType?) {
        scope.launch {
            mutex.withLock {
                val current = _entries.value.toMutableList()
                val removed = removeExisting(
                    entries = current,
                    streamId = streamId?.trim(),
                    streamUrl = streamUrl?.trim(),
                    streamType = streamType?.name
                )
                if (removed) {
                    persistEntries(current)
                    _entries.value = current
                }
            }
        }
    }

    /**
     * Cancels the scope, so queued tasks that have not started are dropped and later persist or
     * remove calls launch nothing.
     */
    fun close() {
        scope.cancel()
    }

    /**
     * The existence check runs before the lock is taken, so a missing file returns empty without
     * touching the mutex. A read failure or malformed JSON gives an empty list.
     */
    private suspend fun loadEntries(): List<ContinueWatchingEntry> {
        if (!storageFile.exists()) {
            return emptyList()
        }

        return mutex.withLock {
            try {
                val raw = storageFile.readText()
                if (raw.isBlank()) {
                    emptyList()
                } else {
                    // Each decoded entry is sanitized and the list is sorted newest first, the
                    // same order persist keeps.
                    json.decodeFromString(
                        listSerializer,
                        raw
                    ).map(::sanitize).sortedByDescending { it.updatedAtMs }
                }
            } catch (error: IOException) {
                Log.e(TAG, "Failed to read continue watching entries", error)
                emptyList()
            } catch (error: SerializationException) {
                Log.e(TAG, "Failed to decode continue watching entries", error)
                emptyList()
            }
        }
    }

    private fun persistEntries(entries: List<ContinueWatchingEntry>) {
        // Any failure, including one while creating the directory, is logged and swallowed. The
        // caller is not told and goes on to publish the list.
        runCatching {
            val parent = storageFile.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            storageFile.writeText(
                json.encodeToString(
                    listSerializer,
                    entries
                )
            )
        }.onFailure { throwable ->
            Log.e(TAG, "Failed to persist continue watching entries", throwable)
        }
    }

    /**
     * An entry matches on id when both ids are non-empty and equal after trimming and lowercasing,
     * and either no type was given or the types match the same way. It matches on URL when both
     * URLs are exactly equal. Either match is enough, and every matching entry is removed. For
     * example, id " 42 " with a null type removes a stored "42" of any type.
     */
    private fun removeExisting(
        entries: MutableList<ContinueWatchingEntry>,
        streamId: String?,
        streamUrl: String?,
        streamType: String?
    ): Boolean {
        if (entries.isEmpty()) {
            return false
        }

        val normalizedId = streamId.normalize()
        val normalizedType = streamType.normalize()
        // The URL is only trimmed, not lowercased, so URLs that differ in case count as different
        // streams.
        val trimmedUrl = streamUrl?.trim()
        var removed = false
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val matchesId = normalizedId.isNotNullOrEmpty() &&
                    entry.streamId.isNotNullOrEmpty() &&
                    entry.streamId.normalize() == normalizedId &&
                    (normalizedType.isNullOrEmpty() || entry.streamType.normalize() == normalizedType)
            val matchesUrl = trimmedUrl.isNotNullOrEmpty() &&
                    entry.streamUrl.isNotNullOrEmpty() &&
                    entry.streamUrl == trimmedUrl
            if (matchesId || matchesUrl) {
                iterator.remove()
                removed = true
            }
        }
        return removed
    }

    /**
     * Blank text fields become null, and a type is kept only if StreamType.fromRaw accepts its
     * uppercase form. Negative positions and durations are clamped to 0.
     */
    private fun sanitize(entry: ContinueWatchingEntry): ContinueWatchingEntry {
        val sanitizedStreamId = entry.streamId?.trim()?.takeIf { it.isNotEmpty() }
        val sanitizedStreamName = entry.streamName?.trim()?.takeIf { it.isNotEmpty() }
        val sanitizedStreamUrl = entry.streamUrl?.trim()?.takeIf { it.isNotEmpty() }
        val sanitizedStreamIcon = entry.streamIcon?.trim()?.takeIf { it.isNotEmpty() }
        val sanitizedStreamType = entry.streamType?.trim()?.uppercase(Locale.ROOT)
            ?.takeIf { StreamType.fromRaw(it) != null }
        val sanitizedExtension = sanitizeExtension(entry.streamExtension)
        return entry.copy(
            streamId = sanitizedStreamId,
            streamName = sanitizedStreamName,
            streamUrl = sanitizedStreamUrl,
            streamIcon = sanitizedStreamIcon,
            streamType = sanitizedStreamType,
            resumePositionMs = entry.resumePositionMs.coerceAtLeast(0L),
            durationMs = entry.durationMs.coerceAtLeast(0L),
            streamExtension = sanitizedExtension
        )
    }

    /**
     * For example " .MKV " becomes "mkv", while "." alone becomes null.
     */
    private fun sanitizeExtension(raw: String?): String? {
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() }
        return trimmed
            ?.removePrefix(".")
            ?.takeIf { it.isNotEmpty() }
            ?.lowercase(Locale.ROOT)
    }

    /**
     * Null or blank input gives null, so a whitespace-only id can never match on id.
     */
    private fun String?.normalize(): String? = this?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    private fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

    companion object {
        private const val STORAGE_FILE = "continue_watching.json"
        private const val TAG = "ContinueWatchingStore"
        const val PLAYLIST_ID = "continue_watching"

        // Volatile lets the unlocked first read in getInstance see an instance that another thread
        // has published.
        @Volatile
        private var instance: ContinueWatchingStore? = null

        private val listSerializer = ListSerializer(ContinueWatchingEntry.serializer())

        fun getInstance(context: Context): ContinueWatchingStore {
            return instance ?: synchronized(this) {
                // The second check inside the lock keeps two threads that both saw null from each
                // building a store.
                instance ?: ContinueWatchingStore(context).also { instance = it }
            }
        }

        // After shutdown, the next getInstance builds a fresh store that reloads the file.
        fun shutdown() {
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }

        // ignoreUnknownKeys lets a file with extra fields still load instead of falling back to an
        // empty list. encodeDefaults writes every field, including those left at their defaults.
        private val defaultJson = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
