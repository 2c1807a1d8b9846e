/*
 * Draws one tab label in a lazy list: the string at the given index as text in TextMain colour,
 * with 8 dp padding on every side. invoke passes the composer and change flags through to the
 * composable lambda.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function4

class CatalogTabItemsDefault4(
  private val items: List<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * An index outside items throws before anything is drawn.
   */
  private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item : String = items[index]
    Text(text = item, modifier = Modifier.padding(all = 8.dp), color = TextMain)
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    // A composable lambda is compiled to a function that also takes the composer and its change flags
    (content as Function4<LazyItemScope, Int, Composer, Int, Unit>)(scope, index, composer, changed)
  }
}
