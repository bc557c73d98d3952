/*
 * Opens a desktop window whose list loads 200 rows in pages of 20, each after a 300 ms delay. It
 * flattens the published Success pages into items. While the last page by offset is Progress, it
 * adds a Loading row and passes it to the binding as one footer.
 */
package com.valribex.paginator.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.valribex.paginator.compose.offset.BindToLazyList
import com.valribex.paginator.compose.offset.rememberPrefetchController
import com.valribex.paginator.core.page.PageState
import com.valribex.paginator.offset.Paginator
import kotlinx.coroutines.delay

/**
 * This makes ten full pages; the load at 200 returns an empty list, shorter than pageSize, so
 * nextOffset becomes null and loading stops.
 */
private val rows = List(200) { "Item ${it + 1}" }

/** One window with a list that loads 20-row pages as it is scrolled. */
fun main() = application {
  val paginator = remember {
    Paginator(pageSize = 20) { offset, limit ->
      delay(300)
      rows.drop(offset).take(limit)
    }
  }
  Window(onCloseRequest = ::exitApplication, title = "Paginator example") {
    val pages by paginator.core.cacheFlow.collectAsState()
    // as? skips Progress and Error pages instead of failing on them.
    val items = pages.values.flatMap { (it as? PageState.Success)?.data.orEmpty() }
    val loading = pages.values.lastOrNull() == PageState.Progress
    val listState = rememberLazyListState()
    LazyColumn(Modifier.fillMaxSize(), listState) {
      items(items) { BasicText(it, Modifier.padding(12.dp)) }
      if (loading) item { BasicText("Loading…", Modifier.padding(12.dp)) }
    }
    // The Loading row counts as a footer, not as data.
    paginator.rememberPrefetchController()
      .BindToLazyList(listState, items.size, footerCount = if (loading) 1 else 0)
  }
}
