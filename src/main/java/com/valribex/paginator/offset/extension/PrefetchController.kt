package com.valribex.paginator.offset.extension

import com.valribex.paginator.core.page.PageState
import com.valribex.paginator.offset.Paginator
import com.valribex.paginator.offset.prefetch.PaginatorPrefetchController
import kotlinx.coroutines.CoroutineScope

/** Makes a [PaginatorPrefetchController] that runs this paginator's loads in [coroutineScope]. */
public fun <T : Any> Paginator<T>.prefetchController(
  coroutineScope: CoroutineScope,
  prefetchDistance: Int,
  enableBackwardPrefetch: Boolean,
  silentlyLoading: Boolean,
  silentlyResult: Boolean,
  loadGuard: ((offset: Int, targetState: PageState<out T>) -> Boolean)?,
  enableCacheFlow: Boolean,
  onPrefetchError: ((cause: Exception) -> Unit)?,
): PaginatorPrefetchController<T> = PaginatorPrefetchController(
  this, coroutineScope, prefetchDistance, enableBackwardPrefetch, silentlyLoading, silentlyResult,
  loadGuard, enableCacheFlow, onPrefetchError,
)
