/*
 * A no-argument callback that, when invoked, switches the settings page to the stored value s.
 */
package ba.tvplatform.app

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class SettingsPageAction(private val s:String,private val settingsPage:MutableState<String>):Function0<Unit>{
    override fun invoke(){settingsPage.value=s}
}
