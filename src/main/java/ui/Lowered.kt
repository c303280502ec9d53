package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Runs a composable body from lowered code that holds the composer. */
@Suppress("UNCHECKED_CAST")
internal fun <T> lowered(composer: Composer, content: @Composable () -> T): T = (content as (Composer, Int) -> T)(composer, 0)
