/*
 * On disposal, clears the activity's searchEditing flag if the field was editing or its trigger
 * had focus. A null activity does nothing.
 */
package ba.tvplatform.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SearchFieldDisposable(private val activity: MainActivity?, private val editing: MutableState<Boolean>, private val triggerFocused: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        if (editing.value || triggerFocused.value) activity?.searchEditing = false
    }
}
