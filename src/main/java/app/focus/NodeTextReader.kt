package app.focus

import android.view.accessibility.AccessibilityNodeInfo

/** Reads a field's text from its AccessibilityNodeInfo; hint echoes and common placeholder labels count as empty. */
object NodeTextReader {
    val placeholders = setOf(
        "Message", "Type a message", "Text message", "Compose email", "Search",
        "Ask anything", "Message ChatGPT", "Ask ChatGPT",
    )

    /**
     * Returns "" for blank text, text equal to the hint in any case, or an exact, case-sensitive
     * placeholder match.
     */
    fun getInputText(info: AccessibilityNodeInfo): String {
        val raw = info.text?.toString()?.trim().orEmpty()
        val hint = info.hintText?.toString()?.trim().orEmpty()
        if (raw.isBlank()) return ""
        if (!hint.isBlank() && raw.equals(hint, ignoreCase = true)) return ""
        return if (raw in placeholders) "" else raw
    }
}
