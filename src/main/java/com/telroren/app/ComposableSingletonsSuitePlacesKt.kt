/*
 * Holds a fixed set of composable lambdas as properties of one object, so every caller receives
 * the same instances. Each instance comes from composableLambdaInstance, given an integer key,
 * tracking turned off and a body object's INSTANCE. The result is cast to a plain function type.
 * Some are Function3 with a RowScope first parameter, for content placed inside a row. The others
 * are Function2 taking only a Composer and an Int.
 */
package com.telroren.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * composableLambdaInstance returns a ComposableLambda, and each property casts it to a generic
 * FunctionN type; this annotation silences the unchecked-cast warnings those casts raise.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SuitePlacesKt` {
    /**
     * The getter gets an explicit JVM name built from the same key as the first argument, with the
     * dollar signs escaped inside the Kotlin string.
     */
    @get:JvmName("getLambda\$1544029347\$app_release")
    val lambda_1544029347: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1544029347, false, `ComposableSingletons$SuitePlacesKt$lambda$1544029347$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    @get:JvmName("getLambda\$1716538704\$app_release")
    val lambda_1716538704: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1716538704, false, `ComposableSingletons$SuitePlacesKt$lambda$1716538704$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * All properties are initialised together when the object is first accessed, and none is
     * reassigned afterwards.
     */
    @get:JvmName("getLambda\$2001692088\$app_release")
    val lambda_2001692088: Function2<Composer, Int, Unit> = composableLambdaInstance(2001692088, false, `ComposableSingletons$SuitePlacesKt$lambda$2001692088$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * For a negative key the getter name writes the minus sign as an underscore, and the body
     * object follows the shorter $1 pattern rather than lambda$key$1.
     */
    @get:JvmName("getLambda\$_562142609\$app_release")
    val lambda_562142609: Function2<Composer, Int, Unit> = composableLambdaInstance(-562142609, false, `ComposableSingletons$SuitePlacesKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    @get:JvmName("getLambda\$429675226\$app_release")
    val lambda_429675226: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(429675226, false, `ComposableSingletons$SuitePlacesKt$lambda$429675226$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    @get:JvmName("getLambda\$1225672048\$app_release")
    val lambda_1225672048: Function2<Composer, Int, Unit> = composableLambdaInstance(1225672048, false, `ComposableSingletons$SuitePlacesKt$lambda$1225672048$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Same negative-key naming as above, here with the $3 body object.
     */
    @get:JvmName("getLambda\$_936534709\$app_release")
    val lambda_936534709: Function2<Composer, Int, Unit> = composableLambdaInstance(-936534709, false, `ComposableSingletons$SuitePlacesKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    @get:JvmName("getLambda\$1393901122\$app_release")
    val lambda_1393901122: Function2<Composer, Int, Unit> = composableLambdaInstance(1393901122, false, `ComposableSingletons$SuitePlacesKt$lambda$1393901122$1`.INSTANCE) as Function2<Composer, Int, Unit>

    @get:JvmName("getLambda\$762826767\$app_release")
    val lambda_762826767: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(762826767, false, `ComposableSingletons$SuitePlacesKt$lambda$762826767$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    @get:JvmName("getLambda\$852887057\$app_release")
    val lambda_852887057: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(852887057, false, `ComposableSingletons$SuitePlacesKt$lambda$852887057$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The last negative-key entry, using the $2 body object.
     */
    @get:JvmName("getLambda\$_779454058\$app_release")
    val lambda_779454058: Function2<Composer, Int, Unit> = composableLambdaInstance(-779454058, false, `ComposableSingletons$SuitePlacesKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
}
