package com.valribex.paginator.compose.offset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

import com.valribex.paginator.core.page.PageState
import com.valribex.paginator.offset.Paginator
import com.valribex.paginator.offset.extension.prefetchController
import com.valribex.paginator.offset.prefetch.PaginatorPrefetchController

/**
 * Remembers a [PaginatorPrefetchController] for offset-based pagination.
 *
 * The function creates a [PaginatorPrefetchController] using the receiver's
 * `prefetchController` extension and keeps it in composition memory based on
 * the current paginator and coroutine scope.
 *
 * On every recomposition, a [SideEffect] synchronizes the remembered
 * controller's mutable properties (`prefetchDistance`, `enableBackwardPrefetch`,
 * `silentlyLoading`, `silentlyResult`, `enabled`, and `onPrefetchError`) with
 * the latest values passed to this function. The controller is not recreated
 * unless the paginator or the coroutine scope changes.
 *
 * When the composable that called this function leaves the composition, a
 * [DisposableEffect] cancels the prefetch controller by default.
 *
 * This function does not observe any list state by itself.
 *
 * @param prefetchDistance Prefetch distance passed to the controller.
 * Defaults to `6`.
 * @param enableBackwardPrefetch Whether to prefetch pages before the current
 * visible range in addition to pages after it. Defaults to `false`.
 * @param silentlyLoading Silent loading flag passed to the controller.
 * Defaults to `false`.
 * @param silentlyResult Silent result flag passed to the controller.
 * Defaults to `false`.
 * @param enabled Activity flag for the controller. Defaults to `true`.
 * @param cancelOnDispose Whether the controller should be canceled when the
 * composable that called this function leaves composition. Defaults to `true`.
 * @param enableCacheFlow Cache flow flag passed to the controller. Defaults to
 * `core.enableCacheFlow` of the receiver.
 * @param loadGuard Guard evaluated before scheduling a prefetch for an
 * offset. It receives the target offset and the state at that offset and
 * returns whether the prefetch may be scheduled. Defaults to a function
 * returning `true`.
 * @param onPrefetchError Handler for exceptions raised while prefetching.
 * Defaults to `null`.
 * @receiver Offset paginator used to create the prefetch controller.
 * @return Remembered offset prefetch controller.
 * @see prefetchController
 */
@Composable
public fun <T : Any> Paginator<T>.rememberPrefetchController(
    prefetchDistance: Int = 6,
    enableBackwardPrefetch: Boolean = false,
    silentlyLoading: Boolean = false,
    silentlyResult: Boolean = false,
    enabled: Boolean = true,
    cancelOnDispose: Boolean = true,
    enableCacheFlow: Boolean = core.enableCacheFlow,
    loadGuard: ((offset: Int, targetState: PageState<out T>) -> Boolean)? = { _, _ -> true },
    onPrefetchError: ((cause: Exception) -> Unit)? = null,
): PaginatorPrefetchController<T> {
    // The scope is cancelled when this call leaves composition, so prefetch jobs launched in it
    // never outlive the caller.
    val coroutineScope = rememberCoroutineScope()
    // Keyed only on the paginator and scope. The other arguments are read once, at creation.
    // `loadGuard` and `enableCacheFlow` are not synced below, so later changes to them take effect
    // only when a new controller is built.
    val prefetchController = remember(
        this,
        coroutineScope,
    ) {
        // Calls the receiver's `prefetchController` extension, not the local value being declared.
        prefetchController(
            coroutineScope = coroutineScope,
            prefetchDistance = prefetchDistance,
            enableBackwardPrefetch = enableBackwardPrefetch,
            silentlyLoading = silentlyLoading,
            silentlyResult = silentlyResult,
            loadGuard = loadGuard,
            enableCacheFlow = enableCacheFlow,
            onPrefetchError = onPrefetchError,
        )
    }

    // Runs after each successful composition and copies the latest arguments onto the remembered
    // controller. Each property is assigned only when it differs from the current value.
    SideEffect {
        if (prefetchController.prefetchDistance != prefetchDistance) {
            prefetchController.prefetchDistance = prefetchDistance
        }
        if (prefetchController.enableBackwardPrefetch != enableBackwardPrefetch) {
            prefetchController.enableBackwardPrefetch = enableBackwardPrefetch
        }
        if (prefetchController.silentlyLoading != silentlyLoading) {
            prefetchController.silentlyLoading = silentlyLoading
        }
        if (prefetchController.silentlyResult != silentlyResult) {
            prefetchController.silentlyResult = silentlyResult
        }
        if (prefetchController.enabled != enabled) {
            prefetchController.enabled = enabled
        }
        if (prefetchController.onPrefetchError != onPrefetchError) {
            prefetchController.onPrefetchError = onPrefetchError
        }
    }

    // A new controller disposes the previous effect first, so a replaced one is cancelled when the
    // latest `cancelOnDispose` is true.
    val latestCancelOnDispose = rememberUpdatedState(cancelOnDispose)
    DisposableEffect(
        prefetchController,
    ) {
        onDispose {
            if (latestCancelOnDispose.value) {
                prefetchController.cancel()
            }
        }
    }

    return prefetchController
}
