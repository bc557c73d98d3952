/*
 * Loads an offset-paged list into a PaginatorCore and works out where to load next in each
 * direction. Both offsets are read from Success pages only. load puts Progress, calls source, then
 * puts Success or Error, and rethrows failures. Each step is published unless enableCacheFlow is
 * off or that step's silently flag is set.
 */
package com.valribex.paginator.offset

import com.valribex.paginator.core.PaginatorCore
import com.valribex.paginator.core.page.PageState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads a list in pages of [pageSize] from [source], which returns up to `limit` items from
 * `offset`; a shorter page marks the end.
 */
public class Paginator<T : Any>(
  public val pageSize: Int,
  private val startOffset: Int = 0,
  enableCacheFlow: Boolean = true,
  private val source: suspend (offset: Int, limit: Int) -> List<T>,
) {
  /** The page cache. */
  public val core: PaginatorCore<T> = PaginatorCore(enableCacheFlow)

  /**
   * Progress and Error pages are skipped, so a page that is still running or has failed moves
   * neither offset.
   */
  private val successes get() = core.cache.filterValues { it is PageState.Success }

  /** The offset after the last loaded page, [startOffset] when none, or `null` after a short page. */
  public val nextOffset: Int?
    get() {
      val (offset, last) = successes.entries.lastOrNull() ?: return startOffset
      // Example: with pageSize 20 and the last Success at 20 holding 20 items, this gives 40; with
      // 7 items it gives null.
      return if ((last as PageState.Success).data.size < pageSize) null else offset + pageSize
    }

  /** The offset before the first loaded page, or `null` when none is loaded or it is below 0. */
  public val previousOffset: Int?
    get() = successes.keys.firstOrNull()?.minus(pageSize)?.takeIf { it >= 0 }

  /** Loads the page at [nextOffset]; nothing when it is `null`. */
  public suspend fun loadDown(
    silentlyLoading: Boolean, silentlyResult: Boolean, enableCacheFlow: Boolean,
  ) {
    // With no next offset it returns before touching the cache.
    load(nextOffset ?: return, silentlyLoading, silentlyResult, enableCacheFlow)
  }

  /** Loads the page at [previousOffset]; nothing when it is `null`. */
  public suspend fun loadUp(
    silentlyLoading: Boolean, silentlyResult: Boolean, enableCacheFlow: Boolean,
  ) {
    load(previousOffset ?: return, silentlyLoading, silentlyResult, enableCacheFlow)
  }

  // The silently flags keep a step from cacheFlow; a failure is cached, then thrown on.
  private suspend fun load(
    offset: Int, silentlyLoading: Boolean, silentlyResult: Boolean, enableCacheFlow: Boolean,
  ) {
    // Progress replaces whatever the offset held, a Success included.
    core.put(offset, PageState.Progress, enableCacheFlow && !silentlyLoading)
    val result = try {
      PageState.Success(source(offset, pageSize))
    } catch (e: CancellationException) {
      // Cancellation is rethrown before the generic catch, so it is not cached as Error and the
      // page stays Progress.
      throw e
    } catch (e: Exception) {
      core.put(offset, PageState.Error(e), enableCacheFlow && !silentlyResult)
      throw e
    }
    core.put(offset, result, enableCacheFlow && !silentlyResult)
  }
}
