package website.orderapp.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.Page

/**
 * Runs [load] when first shown and whenever [key] changes, again every [pollMs] when above 0, and
 * on reload; the last data stays while a load runs.
 */
@Composable
fun <T> rememberLive(key: Any? = null, pollMs: Long = 15_000L, load: suspend () -> T): Live<T> {
    var data by remember(key) { mutableStateOf<T?>(null) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    var loading by remember(key) { mutableStateOf(true) }
    var runs by remember(key) { mutableIntStateOf(0) }
    val current by rememberUpdatedState(load)
    LaunchedEffect(key, runs) {
        while (true) {
            loading = true
            try {
                data = current()
                error = null
            } catch (e: ApiException) {
                error = e.shown
            }
            loading = false
            if (pollMs <= 0) break
            delay(pollMs)
        }
    }
    return Live(data, error, loading) { runs++ }
}

/** [content] with the data once there, else a progress indicator, else the error and "Try again". */
@Composable
fun <T> LiveContent(live: Live<T>, content: @Composable (T) -> Unit) {
    val data = live.data
    when {
        data != null -> content(data)
        live.loading -> Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
        else -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(live.error ?: "That did not work.", color = MaterialTheme.colorScheme.error)
            GhostButton("Try again") { live.reload() }
        }
    }
}

/** Rows fetched a page at a time. */
class History<T>(private val scope: CoroutineScope, private val fetch: suspend (offset: Int) -> Page<T>) {
    /** The rows loaded so far. */
    var rows by mutableStateOf(emptyList<T>())
        private set

    /** How many rows there are in all. */
    var total by mutableIntStateOf(0)
        private set

    /** True while a page loads. */
    var loading by mutableStateOf(true)
        private set

    /** Loads the first page afresh, or with [more] the page after [rows]. */
    suspend fun loadPage(more: Boolean = false) {
        loading = true
        try {
            val page = fetch(if (more) rows.size else 0)
            rows = if (more) rows + page.rows else page.rows
            total = page.total
        } catch (e: ApiException) {
        } finally {
            loading = false
        }
    }

    /** Loads the next page in the screen's scope, so it finishes even when its row scrolls away. */
    fun more() {
        scope.launch { loadPage(more = true) }
    }
}

/** A [History] per [key], fetching with [fetch]. */
@Composable
fun <T> rememberHistory(key: Any?, fetch: suspend (offset: Int) -> Page<T>): History<T> {
    val scope = rememberCoroutineScope()
    return remember(key) { History(scope, fetch) }
}

/** The [history]'s [title] with its total, its rows, and "Show more" while rows remain. */
fun <T> LazyListScope.historyItems(
    history: History<T>,
    title: String,
    key: (T) -> Any,
    row: @Composable (T) -> Unit,
) {
    if (history.rows.isEmpty()) return
    item(key = "history") { SectionTitle(title, history.total) }
    items(history.rows, key = { "history-${key(it)}" }) { row(it) }
    if (history.rows.size < history.total) item(key = "history-more") {
        GhostButton(if (history.loading) "Loading…" else "Show more") { history.more() }
    }
}
