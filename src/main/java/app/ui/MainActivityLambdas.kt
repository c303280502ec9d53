package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * Each value is a RowScope content slot for a Material 3 button. Holding them at top level keeps
 * one instance across recompositions.
 */
private val copyButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Copy") }

private val openOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Open") }

private val dismissOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Dismiss") }

private val recoverButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Recover") }

private val copySettingsButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Copy settings from Bidet AI") }

private val forgetOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Forget") }

private val saveKeysButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Save keys") }

private val allowAccessibilityButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Allow Send Assist + Magic in Accessibility settings") }

private val saveOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Save") }

private val shareOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Share") }

private val copyOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Copy") }
