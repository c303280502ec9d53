package functions

/** A click handler. */
interface Action0 : () -> Unit

/** A lowered composable body: invoked with (Composer, changed flags). */
interface Action2 : (Any?, Any?) -> Any?
