/*
 * Holds the package name and current text of a focused input field.
 */
package app.focus

data class FocusedField(val packageName: String, val existingText: String)
