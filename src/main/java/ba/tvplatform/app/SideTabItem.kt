/*
 * Draws one side-tab label across the full width and highlights the row whose index matches the
 * shared selection.
 */
package ba.tvplatform.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SideTabItem(
    index: Int,
    rows: List<String>,
    sideIndex: MutableState<Int>,
) {
    Text(
        rows[index],
        Modifier
            .fillMaxWidth()
            .background(if (index == sideIndex.value) panel2 else navy)
            .padding(10.dp),
        color = TextMain,
        fontSize = 14.sp,
    )
}
