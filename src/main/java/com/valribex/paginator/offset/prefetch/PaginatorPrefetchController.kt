/*
 * Turns scroll reports into loads on the paginator, one at a time, in coroutineScope. Forward wins
 * when a next offset exists and the last index is near the end; otherwise a backward load runs, if
 * enabled, when the first index is near the start. loadGuard can veto a load, and failures go to
 * onPrefetchError.
 */
package com.valribex.paginator.offset.prefetch

import com.valribex.paginator.core.page.PageState
import com.valribex.paginator.offset.Paginator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads the page after (or before) the visible range when it comes within [prefetchDistance] of
 * an end.
 */
public class PaginatorPrefetchController<T : Any> internal constructor(
  private val paginator: Paginator<T>,
  private val coroutineScope: CoroutineScope,
  public var prefetchDistance: Int,
  public var enableBackwardPrefetch: Boolean,
  public var silentlyLoading: Boolean,
  public var silentlyResult: Boolean,
  private val loadGuard: ((offset: Int, targetState: PageState<out T>) -> Boolean)?,
  private val enableCacheFlow: Boolean,
  public var onPrefetchError: ((cause: Exception) -> Unit)?,
) {
  /** When `false`, nothing loads. */
  public var enabled: Boolean = true

  private var job: Job? = null

  /** Takes the visible data indices ([last] is -1 when none shows) of [total]; one load at a time. */
  public fun onScroll(first: Int, last: Int, total: Int) {
    // Reports that arrive while a load is running are dropped, not queued; only a later report can
    // start the next load.
    if (!enabled || job?.isActive == true) return
    val next = paginator.nextOffset
    // Example: with total 40 and distance 2, this needs last >= 37; an empty list with last -1 and
    // distance 0 gives -1 >= -1, so the first page loads.
    val down = next != null && last >= total - 1 - prefetchDistance
    val target = when {
      down -> next
      enableBackwardPrefetch && first <= prefetchDistance -> paginator.previousOffset ?: return
      else -> return
    }
    // The guard sees the target and its cached state, which is Empty when absent; only false
    // vetoes.
    if (loadGuard?.invoke(target, paginator.core[target]) == false) return
    val load = if (down) paginator::loadDown else paginator::loadUp
    job = coroutineScope.launch {
      try {
        load(silentlyLoading, silentlyResult, enableCacheFlow)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        onPrefetchError?.invoke(e)
      }
    }
  }

  /** Cancels the running load. */
  public fun cancel() {
    // A cancelled load leaves its page in Progress.
    job?.cancel()
  }
}
