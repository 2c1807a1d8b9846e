/*
 * Draws one settings page name as a tile, marked selected when it matches the current page.
 */
package ba.tvplatform.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SettingsPageItem(items: List<String>, index: Int, settingsPageDelegate: MutableState<String>) = items[index].let {
    // Keyed on the page name, so each tile keeps its own action.
    Tile(it, selected = settingsPageDelegate.value == it, onClick = remember(it) { SettingsPageAction(it, settingsPageDelegate) }::invoke)
}
