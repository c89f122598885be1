/*
 * Keeps the playlists in memory as a StateFlow and mirrors them to a JSON file in the app's files
 * directory. getInstance returns one shared handler, which starts a load when it is created. store
 * updates the flow at once and queues a write on a one-at-a-time scope, and a mutex keeps file
 * reads and writes from overlapping.
 */
package io.galvotro.iptvbuddy.viewer.playlist

import android.content.Context
import android.util.Log
import io.galvotro.iptvbuddy.viewer.server.websocket.model.Playlist
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PlaylistHandler private constructor(
    context: Context,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = defaultJson,
) {

    private val appContext = context.applicationContext
    private val storageFile: File = File(appContext.filesDir, PLAYLISTS_FILE)
    // One task at a time, in launch order, so the writes reach the file in the order of the stores.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher.limitedParallelism(1))
    private val mutex = Mutex()

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()
    /**
     * Set by store and read by the initial load under the same lock on _playlists, so a load that
     * finishes after a store cannot replace the newer list.
     */
    private var storedBeforeLoad = false

    /**
     * The state flow starts empty and is replaced only when the load finishes, so early collectors
     * first see an empty list. A list stored before then is newer than the file, so it stays.
     */
    init {
        scope.launch {
            val loaded = loadPlaylistsInternal()
            synchronized(_playlists) {
                if (!storedBeforeLoad) _playlists.value = loaded
            }
        }
    }

    fun store(playlists: List<Playlist>) {
        // toList makes a new list, so later changes to the caller's mutable list reach neither the
        // flow nor the queued write.
        val sanitized = playlists.toList()
        synchronized(_playlists) {
            storedBeforeLoad = true
            _playlists.value = sanitized
        }
        // Each call launches its own write; the scope runs them in the order they were launched.
        scope.launch {
            persistInternal(sanitized)
        }
    }

    internal fun close() {
        scope.cancel()
    }

    private suspend fun loadPlaylistsInternal(): List<Playlist> {
        // A missing file counts as no saved playlists.
        if (!storageFile.exists()) {
            return emptyList()
        }
        return mutex.withLock {
            // A blank file gives an empty list, and so does any read or parse failure, after it is
            // logged; defaultJson ignores unknown keys.
            runCatching {
                val text = storageFile.readText()
                if (text.isBlank()) emptyList() else json.decodeFromString(listSerializer, text)
            }.onFailure { error ->
                Log.e(TAG, "Failed to load cached playlists", error)
            }.getOrDefault(emptyList())
        }
    }

    private suspend fun persistInternal(playlists: List<Playlist>) {
        mutex.withLock {
            runCatching {
                ensureStorageDir()
                val encoded = json.encodeToString(listSerializer, playlists)
                // Rewrites the whole file with the full list; if this fails, only a log entry is
                // left and the flow keeps the new list.
                storageFile.writeText(encoded)
            }.onFailure { error ->
                Log.e(TAG, "Failed to persist playlists", error)
            }
        }
    }

    private fun ensureStorageDir() {
        storageFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
    }

    companion object {
        private const val PLAYLISTS_FILE = "playlists.json"
        private const val TAG = "PlaylistHandler"

        @Volatile
        private var instance: PlaylistHandler? = null

        private val listSerializer = ListSerializer(Playlist.serializer())

        private val defaultJson = Json { ignoreUnknownKeys = true }

        fun getInstance(context: Context): PlaylistHandler {
            // The volatile read skips the lock once an instance exists, and the second check
            // inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: PlaylistHandler(context).also { instance = it }
            }
        }

        fun shutdown() {
            synchronized(this) {
                // Cancels the scope before the instance is cleared, so the next getInstance builds
                // a new handler that loads the file again.
                instance?.close()
                instance = null
            }
        }
    }
}
