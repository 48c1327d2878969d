// Stand-in for the composition runtime's composable lambda type.
package composition

import runtime.Composer

fun interface ComposableLambda {
    fun invoke(scope: Any?, composer: Composer, changed: Int): Any?
}
