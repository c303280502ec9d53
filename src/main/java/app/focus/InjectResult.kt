/*
 * Outcome of an injection attempt. copyWithMethod replaces method and packageName and keeps
 * success and mergedText.
 */
package app.focus

data class InjectResult(
    val success: Boolean,
    val method: String,
    val packageName: String = "",
    val mergedText: String = "",
) {
    fun copyWithMethod(method: String, packageName: String): InjectResult =
        copy(method = method, packageName = packageName)
}
