/*
 * Holds four composable lambdas, each built once by composableLambdaInstance under its own fixed
 * integer key with tracking off, so every use shares one instance. Three take a RowScope receiver,
 * the Composer and an Int; the fourth takes only Composer and Int.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Composable lambdas of the updater, created once under fixed keys and reused.
 */
internal object `ComposableSingletons$UpdaterKt` {

    /**
     * Each key must stay distinct from the other keys here.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(

        784753423,

        false,

        `ComposableSingletons$UpdaterKt$1`,

    )

        /**
         * The cast fixes only the static type, because generic arguments go unchecked at runtime.
         */
        as
        Function3<
        RowScope,

        Composer,

        Int,

        Unit,

        >

    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(

        1521798860,

        false,

        `ComposableSingletons$UpdaterKt$2`,

    )

        as
        Function3<
        RowScope,

        Composer,

        Int,

        Unit,

        >

    /**
     * This one has no RowScope receiver.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(

        -1540871195,

        false,

        `ComposableSingletons$UpdaterKt$3`,

    )

        as Function2<Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(

        -1711049456,

        false,

        `ComposableSingletons$UpdaterKt$4`,

    )

        as
        Function3<
        RowScope,

        Composer,

        Int,

        Unit,

        >

}
