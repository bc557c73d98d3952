/*
 * Turns a lazy layout's visible range into data-index reports for a callback. A snapshot flow
 * reads the signal together with the latest data and header counts, is sampled when
 * scrollSampleMillis is positive, drops repeats, and shifts and clamps each value before calling
 * onScroll. Changing the controller, scroll state, restartKey or period restarts the observation;
 * a new count only makes it emit again.
 */
package com.valribex.paginator.compose.core.internal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.sample

internal data class ScrollSignal(val first: Int, val last: Int)

internal interface ScrollSignalReader {
  fun read(): ScrollSignal
}

internal fun interface ScrollCallback {
  fun onScroll(first: Int, last: Int, total: Int)
}

/** Hands the visible data range to [callback]; a change of a key restarts the observation. */
@OptIn(FlowPreview::class)
@Composable
internal fun BindScrollInternal(
  controller: Any,
  scrollState: Any,
  restartKey: Any?,
  scrollSampleMillis: Long,
  dataItemCount: Int,
  headerCount: Int,
  signalReader: ScrollSignalReader,
  callback: ScrollCallback,
) {
  // Read in the snapshot flow, so a page that lands reports again.
  val latestDataItemCount by rememberUpdatedState(dataItemCount)
  val latestHeaderCount by rememberUpdatedState(headerCount)

  LaunchedEffect(controller, scrollState, restartKey, scrollSampleMillis) {
    var signals = snapshotFlow { Triple(signalReader.read(), latestDataItemCount, latestHeaderCount) }
    // A period of zero or less skips sampling, so every change reaches the callback.
    if (scrollSampleMillis > 0) signals = signals.sample(scrollSampleMillis)
    signals.distinctUntilChanged().collect { (signal, total, headers) ->
      // Headers are not data; footers clamp to the last data index.
      val first = (signal.first - headers).coerceIn(0, maxOf(total - 1, 0))
      // With only the header in view, last is 0 - 1 = -1; a footer at layout index 41 with one
      // header and 40 items gives 40, which is clamped to 39.
      val last = (signal.last - headers).coerceIn(-1, total - 1)
      callback.onScroll(first, last, total)
    }
  }
}
