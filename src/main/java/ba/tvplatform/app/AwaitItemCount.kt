/*
 * Suspends, checking every 30 ms, until the grid holds more than count items.
 */
package ba.tvplatform.app

import androidx.compose.foundation.lazy.grid.LazyGridState

import kotlinx.coroutines.delay

internal suspend fun LazyGridState.awaitItemCount(count: Int) {
    while (layoutInfo.totalItemsCount <= count) {
        delay(30)
    }
}
