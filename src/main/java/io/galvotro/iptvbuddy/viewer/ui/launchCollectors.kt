package io.galvotro.iptvbuddy.viewer.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the collectors for the flows backing the viewer UI. */
internal fun MainActivity.launchCollectors(scope: CoroutineScope) {
    // Each collector runs in its own coroutine, so one suspending forever does not block the
    // others; all stop when the scope is cancelled.
    scope.launch { collectPlaylists() }
    scope.launch { collectNetworkStatus() }
    scope.launch { collectServerStatus() }
    scope.launch { collectKillSwitchStatus() }
}
