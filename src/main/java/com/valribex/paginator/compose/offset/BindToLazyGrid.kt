package com.valribex.paginator.compose.offset

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valribex.paginator.compose.core.internal.BindLazyGridScrollPreservation
import com.valribex.paginator.compose.core.internal.BindScrollInternal
import com.valribex.paginator.compose.core.internal.ScrollCallback
import com.valribex.paginator.compose.core.internal.ScrollSignal
import com.valribex.paginator.compose.core.internal.ScrollSignalReader
import com.valribex.paginator.offset.prefetch.PaginatorPrefetchController

/**
 * Links a [LazyGridState] to this controller so `loadUp` / `loadDown` fire on
 * scroll.
 *
 * Must be called within the same scope that owns the grid.
 *
 * @param gridState [LazyGridState] obtained from `rememberLazyGridState()`.
 * @param dataItemCount Count of paginator data items (pass the total for an
 *   infinite grid, or `data.size` for a bounded one).
 * @param headerCount Count of `item { }` / `item(span) { }` headers
 *   preceding the data in the grid DSL (e.g. a global-error card added before
 *   the data). Defaults to `0`.
 * @param footerCount Same, but for trailing `item { }` (e.g. an error card
 *   after the data). Defaults to `0`.
 * @param restartKey Forwarded to [BindScrollInternal].
 * @param scrollSampleMillis Forwarded to [BindScrollInternal].
 * @param preserveScroll Whether the current grid position should be saved
 *   automatically.
 * @param scrollKey Optional persistence key. Use it only when
 *   [preserveScroll] is `true` and recreating the paginator-controller object is
 *   possible; otherwise the controller itself is used as the key.
 */
@Composable
public fun PaginatorPrefetchController<*>.BindToLazyGrid(
  gridState: LazyGridState,
  dataItemCount: Int,
  headerCount: Int = 0,
  footerCount: Int = 0,
  restartKey: Any? = null,
  scrollSampleMillis: Long = 0,
  preserveScroll: Boolean = false,
  scrollKey: String? = null,
) {
  // Named receiver, because inside the object and the with block below `this` means the reader or
  // the grid state instead.
  val controller = this

  // Keyed on gridState so a new state object gets a reader that reads it. last is -1 when the
  // layout shows no items, as with an empty grid or before the first layout.
  val reader = remember(gridState) {
    object : ScrollSignalReader {
      override fun read(): ScrollSignal = with(gridState) {
        ScrollSignal(
          first = firstVisibleItemIndex,
          last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
        )
      }
    }
  }
  // Keyed on the controller only, so the callback keeps one identity across recompositions while
  // the same controller stays bound.
  val callback = remember(controller) {
    ScrollCallback { f, l, t -> controller.onScroll(f, l, t) }
  }

  BindScrollInternal(
    controller = controller,
    scrollState = gridState,
    restartKey = restartKey,
    scrollSampleMillis = scrollSampleMillis,
    dataItemCount = dataItemCount,
    headerCount = headerCount,
    signalReader = reader,
    callback = callback,
  )

  if (preserveScroll) {
    // Without scrollKey the controller instance itself is the key, so the saved position is tied
    // to that instance. Pass scrollKey when the controller can be recreated.
    val key = scrollKey ?: controller
    BindLazyGridScrollPreservation(gridState, key, scrollKey)
  }
}
