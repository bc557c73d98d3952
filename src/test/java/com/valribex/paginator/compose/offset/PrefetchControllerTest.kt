/*
 * Checks the prefetch controller through Compose lists and grids and, directly, through onScroll
 * on an unconfined scope. The paginators here return consecutive ints, so each item equals its
 * offset, and the published keys show which pages loaded. PagedList shows the loaded items in a 45
 * dp list of 10 dp rows and records each list state by tag for the preservation check.
 */
package com.valribex.paginator.compose.offset

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.unit.dp
import com.valribex.paginator.core.page.PageState
import com.valribex.paginator.core.page.PageState.Progress
import com.valribex.paginator.core.page.PageState.Success
import com.valribex.paginator.offset.Paginator
import com.valribex.paginator.offset.extension.prefetchController
import com.valribex.paginator.offset.prefetch.PaginatorPrefetchController
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class PrefetchControllerTest {
  @get:Rule
  val rule = createComposeRule()
  /**
   * Refilled on each composition, so a re-created list replaces its entry.
   */
  private val states = HashMap<String, LazyListState>()

  /**
   * Pages are always full, so nextOffset never becomes null here.
   */
  private fun paginator(startOffset: Int = 0) = Paginator(20, startOffset) { offset, limit -> List(limit) { offset + it } }

  private val Paginator<Int>.pages get() = core.cacheFlow.value.keys.toList()

  @Composable
  private fun Paginator<Int>.loadedItems() = core.cacheFlow.collectAsState().value.values.flatMap { (it as Success).data }

  // About five 10 dp rows show.
  @Composable
  private fun PagedList(
    paginator: Paginator<Int>,
    headerCount: Int = 0,
    controller: PaginatorPrefetchController<Int> = paginator.rememberPrefetchController(),
    scrollKey: String? = null,
    tag: String = scrollKey ?: "list",
  ) {
    val items = paginator.loadedItems()
    val state = rememberLazyListState().also { states[tag] = it }
    LazyColumn(Modifier.height(45.dp).testTag(tag), state) {
      repeat(headerCount) { item { BasicText("Header", Modifier.height(10.dp)) } }
      items(items.size) { BasicText("${items[it]}", Modifier.height(10.dp)) }
    }
    // The count excludes headers, which are passed separately as headerCount.
    controller.BindToLazyList(state, items.size, headerCount, preserveScroll = true, scrollKey = scrollKey)
  }

  @Test
  fun rememberedControllerSyncsArgumentsAndCancelsOnLeave() {
    var cancelled = false
    // The source never returns; finally records when the load is cancelled.
    val paginator = Paginator<Int>(10) { _, _ -> try { awaitCancellation() } finally { cancelled = true } }
    val distance = mutableStateOf(6)
    val controllers = HashSet<PaginatorPrefetchController<Int>>()
    // Distance 0 removes the call from composition.
    rule.setContent { if (distance.value > 0) controllers += paginator.rememberPrefetchController(distance.value) }
    distance.value = 2
    // For an empty list, last is -1 and -1 >= 0 - 1 - 2, so page 0 starts.
    rule.runOnIdle { controllers.single().onScroll(0, -1, 0) }
    // The set holds one controller, so the new distance reached the remembered one.
    rule.runOnIdle { assertEquals(2 to Progress, controllers.single().prefetchDistance to paginator.core[0]) }
    distance.value = 0
    // Leaving composition cancelled the running load.
    rule.runOnIdle { assertEquals(true, cancelled) }
  }

  @Test
  fun gridLoadsFirstPageThenNextOnScroll() {
    val paginator = paginator()
    rule.setContent {
      val items = paginator.loadedItems()
      val state = rememberLazyGridState()
      LazyVerticalGrid(GridCells.Fixed(2), Modifier.height(45.dp).testTag("grid"), state) {
        items(items.size) { BasicText("${items[it]}", Modifier.height(10.dp)) }
      }
      paginator.rememberPrefetchController().BindToLazyGrid(state, items.size)
    }
    // The empty grid reports first, so page 0 loads.
    rule.runOnIdle { assertEquals(listOf(0), paginator.pages) }
    // Index 19 is the last loaded item.
    rule.onNodeWithTag("grid").performScrollToIndex(19)
    rule.runOnIdle { assertEquals(listOf(0, 20), paginator.pages) }
  }

  @Test
  fun listLoadsPagesAsItScrollsPastHeadersAndBackward() {
    val paginator = paginator(startOffset = 20)
    rule.setContent {
      // With distance 0, forward loads only when the last data item shows, and backward only at
      // data index 0.
      PagedList(paginator, headerCount = 1, controller = paginator.rememberPrefetchController(0, enableBackwardPrefetch = true))
    }
    // The page at 20 loads at once, then with the top in view the page before it.
    rule.runOnIdle { assertEquals(listOf(0, 20), paginator.pages) }
    // List indices 35..39 show data 34..38: not yet the last item.
    rule.onNodeWithTag("list").performScrollToIndex(35)
    // Data index 38 is below total - 1 = 39, and the first data index 34 is past 0, so nothing
    // loads.
    rule.runOnIdle { assertEquals(listOf(0, 20), paginator.pages) }
    rule.onNodeWithTag("list").performScrollToIndex(36)
    // Layout 36..40 now shows data 35..39, and 39 reaches the end.
    rule.runOnIdle { assertEquals(listOf(0, 20, 40), paginator.pages) }
  }

  @Test
  fun preserveScrollBringsANewStateBack() {
    val paginator = paginator()
    val keyed = paginator()
    val shown = mutableStateOf(true)
    rule.setContent {
      // Made outside the if, so the same controller is bound again; the keyed list gets a new one.
      val controller = paginator.rememberPrefetchController()
      if (shown.value) Column {
        PagedList(paginator, controller = controller)
        PagedList(keyed, scrollKey = "keyed")
      }
    }
    rule.onNodeWithTag("list").performScrollToIndex(12)
    rule.onNodeWithTag("keyed").performScrollToIndex(12)
    // Removing both lists disposes their states; the next composition makes new ones.
    rule.runOnIdle { shown.value = false }
    rule.runOnIdle { shown.value = true }
    // Both read 12, so the HashMap order of states does not matter.
    rule.runOnIdle { assertEquals(listOf(12, 12), states.values.map { it.firstVisibleItemIndex }) }
  }

  // Reports an empty list, as a binding does; the unconfined scope runs the load at once.
  private fun Paginator<Int>.prefetch(
    silently: Pair<Boolean, Boolean> = false to false,
    enableCacheFlow: Boolean = true,
    enabled: Boolean = true,
    onPrefetchError: ((Exception) -> Unit)? = null,
    loadGuard: ((Int, PageState<out Int>) -> Boolean)? = null,
  ) = prefetchController(
    CoroutineScope(Dispatchers.Unconfined), 0, false, silently.first, silently.second, loadGuard, enableCacheFlow,
    onPrefetchError,
  ).apply { this.enabled = enabled; onScroll(0, -1, 0) }

  @Test
  fun guardEnabledShortPageAndErrorsDecideWhatLoads() {
    // Pages of 2 that hold one item: the first page is short.
    val paginator = Paginator(pageSize = 2) { offset, _ -> listOf(offset) }
    var asked: Any? = null
    // The guard records what it was asked and vetoes the load.
    paginator.prefetch(loadGuard = { offset, state -> asked = offset to state; false })
    // A disabled controller loads nothing, so page 0 stays Empty below.
    paginator.prefetch(enabled = false)
    assertEquals(0 to PageState.Empty, asked)
    assertEquals(PageState.Empty, paginator.core[0])
    // After the short page nothing more loads.
    paginator.prefetch()
    // There is no forward target and backward prefetch is off, so this call does nothing.
    paginator.prefetch()
    assertEquals(mapOf(0 to Success(listOf(0))), paginator.core.cacheFlow.value)

    val failure = IllegalStateException("down")
    val failing = Paginator<Int>(pageSize = 2) { _, _ -> throw failure }
    // On the unconfined scope the failure reaches onPrefetchError before prefetch returns.
    failing.prefetch(onPrefetchError = { asked = it })
    assertEquals(failure, asked)
    // The Error stays cached and published; data class equality compares the cause.
    assertEquals(PageState.Error(failure), failing.core.cacheFlow.value[0])
  }

  @Test
  fun silentlyFlagsAndCacheFlowDecideWhatIsPublished() {
    val loaded = Success(listOf(0))
    // What cacheFlow holds for page 0 while it loads and after.
    fun published(silently: Pair<Boolean, Boolean>, enableCacheFlow: Boolean = true): List<Any?> {
      // Holds the source suspended so the Progress step can be read.
      val gate = CompletableDeferred<Unit>()
      val paginator = Paginator(pageSize = 1) { offset, _ -> gate.await(); listOf(offset) }
      paginator.prefetch(silently, enableCacheFlow)
      // The unconfined launch ran until gate.await, so Progress is already put.
      val loading = paginator.core.cacheFlow.value[0]
      // Completing the gate resumes the load at once, so core holds Success by the next line.
      gate.complete(Unit)
      assertEquals(loaded, paginator.core[0])
      return listOf(loading, paginator.core.cacheFlow.value[0])
    }
    assertEquals(listOf(Progress, loaded), published(false to false))
    // silentlyLoading hides Progress; the result is still published.
    assertEquals(listOf(null, loaded), published(true to false))
    // silentlyResult keeps Progress published although core holds Success.
    assertEquals(listOf(Progress, Progress), published(false to true))
    // With cacheFlow off, nothing is published at either step.
    assertEquals(listOf(null, null), published(false to false, enableCacheFlow = false))
  }
}
