/*
 * Holds page states in a TreeMap ordered by offset. It publishes a copy of the whole map to a
 * StateFlow only when put asks for it, so cacheFlow can lag behind the cache.
 */
package com.valribex.paginator.core

import com.valribex.paginator.core.page.PageState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.TreeMap

/** The page cache of a paginator: page offset -> state, in offset order. */
public class PaginatorCore<T : Any>(public val enableCacheFlow: Boolean) {
  internal val cache = TreeMap<Int, PageState<out T>>()
  private val published = MutableStateFlow<Map<Int, PageState<out T>>>(emptyMap())

  /** A copy of the cache, published only when a load asks for it. */
  public val cacheFlow: StateFlow<Map<Int, PageState<out T>>> get() = published

  /** The state of the page at [offset]; [PageState.Empty] when it is not cached. */
  public operator fun get(offset: Int): PageState<out T> = cache[offset] ?: PageState.Empty

  internal fun put(offset: Int, state: PageState<out T>, publish: Boolean) {
    cache[offset] = state
    // A copy, so later puts never change a map already handed to collectors.
    if (publish) published.value = TreeMap(cache)
  }
}
