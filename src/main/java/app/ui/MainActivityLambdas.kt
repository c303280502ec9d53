/*
 * Holds button-content lambdas: each is a composable extension on RowScope that renders one fixed
 * text label, matching the content slot type of Material 3 buttons.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * Renders the same Copy label as copyOutlined, but the two are separate values, so editing one
 * leaves the other unchanged.
 */
internal val copyButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Copy") }

internal val openOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Open") }

internal val dismissOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Dismiss") }

internal val recoverButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Recover") }

internal val copySettingsButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Copy settings from Bidet AI") }

internal val forgetOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Forget") }

internal val saveKeysButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Save keys") }

internal val allowAccessibilityButton: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Allow Send Assist + Magic in Accessibility settings") }

internal val saveOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Save") }

internal val shareOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Share") }

/**
 * Carries the same label as copyButton, so a wording change meant for both copy actions has to be
 * made in each.
 */
internal val copyOutlined: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    { Text("Copy") }
