/*
 * Joins per-window transcripts in order, removing the words that neighbouring windows both
 * recognised in their shared audio.
 */
package com.belnevex.voice.stt

object TranscriptMerger {
    fun merge(parts: List<String>): String {
        val cleaned = parts.map { it.trim() }.filter { it.isNotBlank() }
        if (cleaned.isEmpty()) return ""
        var merged = cleaned[0]
        for (i in 1 until cleaned.size) {
            merged = mergeTwo(merged, cleaned[i])
        }
        return merged.trim()
    }

    private fun mergeTwo(left: String, right: String): String {
        if (left.isBlank()) return right
        if (right.isBlank()) return left
        val lw = left.split(Regex("\\s+"))
        val rw = right.split(Regex("\\s+"))
        // Tries the longest candidate first, up to 12 words. Left "we went to the store" and right
        // "the store and bought milk" match at 2 words and give "we went to the store and bought
        // milk".
        val maxOverlap = minOf(12, minOf(lw.size, rw.size))
        for (overlap in maxOverlap downTo 1) {
            val suffix = lw.takeLast(overlap).joinToString(" ")
            val prefix = rw.take(overlap).joinToString(" ")
            if (suffix.equals(prefix, ignoreCase = true)) {
                val rest = rw.drop(overlap).joinToString(" ")
                return if (rest.isBlank()) left else "$left $rest"
            }
        }
        return "$left $right"
    }
}
