/*
 * Keeps a lazy list's or grid's first visible item and its offset in a process-wide map, and
 * scrolls a newly bound state back to that position. Both binders hand their state's reader and
 * scrollToItem to one shared effect.
 */
package com.valribex.paginator.compose.core.internal

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import java.util.WeakHashMap

// First visible item and its offset per key; a controller key is kept only while it lives.
private val keptByScrollKey = HashMap<Any, Pair<Int, Int>>()
/**
 * Weak keys: an entry is dropped once its key object is no longer held elsewhere.
 */
private val keptByController = WeakHashMap<Any, Pair<Int, Int>>()

@Composable
internal fun BindLazyListScrollPreservation(state: LazyListState, key: Any, scrollKey: String?) {
  BindScrollPreservation(
    state, key, scrollKey, { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset },
  ) { index, offset -> state.scrollToItem(index, offset) }
}

@Composable
internal fun BindLazyGridScrollPreservation(state: LazyGridState, key: Any, scrollKey: String?) {
  BindScrollPreservation(
    state, key, scrollKey, { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset },
  ) { index, offset -> state.scrollToItem(index, offset) }
}

@Composable
private fun BindScrollPreservation(
  state: Any,
  key: Any,
  scrollKey: String?,
  read: () -> Pair<Int, Int>,
  scrollTo: suspend (index: Int, offset: Int) -> Unit,
) {
  // scrollKey only picks the map; in both maps the entry is stored under key.
  val store: MutableMap<Any, Pair<Int, Int>> =
    if (scrollKey != null) keptByScrollKey else keptByController
  // Once per state: restore the kept position, then keep each new one.
  LaunchedEffect(state, key) {
    // Restoring before collecting keeps the new state's first position, 0 and 0, from overwriting
    // the kept one.
    store[key]?.let { (index, offset) -> scrollTo(index, offset) }
    snapshotFlow(read).collect { store[key] = it }
  }
}
