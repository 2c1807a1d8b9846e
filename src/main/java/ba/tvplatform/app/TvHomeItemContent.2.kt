package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4

/**
 * Item content for a lazy list: for each index it draws a 128 dp wide column holding the channel
 * logo and a tile whose click action is cached per item.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal class TvHomeItemContent(
    private val items: List<TvChannel>,
    private val activeScope: List<TvChannel>,
    private val prefs: SharedPreferences,
    private val archiveFromBrowser: MutableState<Boolean>,
    private val side: MutableState<Side?>,
    private val archiveUrl: MutableState<String?>,
    private val archiveEntry: MutableState<TvChannel?>,
    private val visits: MutableState<List<Visit>>,
    private val recent: MutableState<List<TvChannel>>,
    private val tab: MutableState<Tab>,
    private val group: MutableState<String>,
    private val search: MutableState<String>,
    private val selected: MutableState<TvChannel?>,
    private val lastLive: MutableState<TvChannel?>,
    private val armedUrl: MutableState<String?>,
    private val fullScope: MutableState<Boolean>,
    private val full: MutableState<Boolean>,
    private val channels: MutableState<List<TvChannel>>,
    private val favorites: MutableState<Set<String>>,
    private val sort: MutableState<Boolean>,
    private val retry: MutableState<Int>,
    private val banner: MutableState<String?>,
    private val info: MutableState<Info?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(item: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `$changed` = `$changed`
        ComposerKt.sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // The low three bits describe item: 4 means changed, 2 means unchanged, 0 means not yet
        // known and must be checked here.
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(item)) 4 else 2)
        }
        // Bits 3 to 5 describe index the same way: 32 means changed, 16 means unchanged.
        if (`$changed` and 48 == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // Masked with 147, a value of 146 means both arguments are unchanged and the force bit is
        // clear, so a skipping composer can jump to the group end.
        if (`$changed` and 147 != 146 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // index must be a valid position in items, or this throws.
            val ch = items[index]
            `$composer`.startReplaceGroup(-555890228)
            val tile = SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(128f))
            ComposerKt.sourceInformationMarkerStart(`$composer`, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, `$composer`, 0)
            ComposerKt.sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(`$composer`, 0)
            val currentCompositionLocalMap = `$composer`.currentCompositionLocalMap
            val materialize = ComposedModifierKt.materializeModifier(`$composer`, tile)
            val set = ComposeUiNode.Companion.constructor
            ComposerKt.sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // This node only works under the UI applier, so any other applier fails here before a
            // node is started.
            if (`$composer`.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            `$composer`.startReusableNode()
            // A node is created only on first insertion; on recomposition the existing node is
            // reused.
            if (`$composer`.inserting) {
                `$composer`.createNode(set)
            } else {
                `$composer`.useNode()
            }
            val updater = Updater.constructor_impl(`$composer`)
            Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.Companion.setMeasurePolicy)
            Updater.set_impl_2(updater, currentCompositionLocalMap, ComposeUiNode.Companion.setResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.setCompositeKeyHash
            // The key hash is written again only when it differs from the remembered one, which
            // avoids redundant node updates.
            if (updater.inserting || updater.rememberedValue() != Integer.valueOf(currentCompositeKeyHash)) {
                updater.updateRememberedValue(Integer.valueOf(currentCompositeKeyHash))
                updater.apply(Integer.valueOf(currentCompositeKeyHash), setCompositeKeyHash)
            }
            Updater.set_impl_2(updater, materialize, ComposeUiNode.Companion.setModifier)
            ComposerKt.sourceInformationMarkerStart(`$composer`, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            val columnScopeInstance: ColumnScope = ColumnScopeInstance
            MainActivityKt.Logo(ch, SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(Modifier, 1.0f), Dp.constructor_impl(38f)), `$composer`, 48, 0)
            val name = ch.name
            val tile2 = SizeKt.fillMaxWidth(Modifier, 1.0f)
            `$composer`.startReplaceGroup(1756127769)
            // Only activeScope, prefs and ch are compared. The MutableState holders are the same
            // instances for this object's lifetime, so they never force a rebuild.
            val changedInstance = `$composer`.changedInstance(activeScope) or `$composer`.changedInstance(prefs) or `$composer`.changedInstance(ch)
            // The click action is rebuilt only when its captured inputs change
            var rememberedValue = `$composer`.rememberedValue()
            if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                rememberedValue = TvHomeTileAction(ch, activeScope, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
                `$composer`.updateRememberedValue(rememberedValue)
            }
            `$composer`.endReplaceGroup()
            MainActivityKt.Tile(name, false, tile2, rememberedValue as Function0<Unit>, `$composer`, 384, 2)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            // Closes the node started above. The marker ends that follow must balance the four
            // marker starts in reverse order.
            `$composer`.endNode()
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            // Pairs with the replace group opened before the column.
            `$composer`.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
            return
        }
        `$composer`.skipToGroupEnd()
    }
}
