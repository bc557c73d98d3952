package com.valribex.paginator.core.page

/**
 * The state of one page. States without items are `PageState<Nothing>`: read pages as
 * `PageState<out T>`.
 */
public sealed class PageState<T> {
  /** Never asked for. */
  public data object Empty : PageState<Nothing>()

  /** Loading. */
  public data object Progress : PageState<Nothing>()

  /** Loaded. */
  public data class Success<T>(public val data: List<T>) : PageState<T>()

  /** Failed. */
  public data class Error(public val cause: Exception) : PageState<Nothing>()
}
