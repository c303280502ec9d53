/*
 * Sends a raw transcript to one of three chat backends with a system instruction, and returns it
 * joined to the text already in the field. The instruction is the custom or default prompt, plus
 * any preferred spellings and the field's existing text. Gemini goes through
 * GeminiClient.generate, while Groq and OpenAI share chat, an OpenAI-style chat/completions
 * request with bearer auth.
 */
package app.cleanup

import app.voice2.LlmProvider
import cloud.CloudHttp
import cloud.GroqClient
import org.json.JSONArray
import org.json.JSONObject

/** Cleans a raw transcript with the chosen chat model, using the user's prompt and vocabulary. */
class TextCleaner(
    private val apiKey: String,
    private val llmProvider: LlmProvider,
    private val customPrompt: String?,
    private val customVocab: List<String>,
) {
    /** Returns the field's full text: [existingText] followed by the cleaned [rawText]. */
    fun extractGeminiText(existingText: String, rawText: String): String {
        val instruction = buildString {
            append(customPrompt ?: DEFAULT_PROMPT)
            if (customVocab.isNotEmpty()) append("\nPreferred spellings: ").append(customVocab.joinToString(", "))
            // The model sees the existing text only inside the instruction, and the return value
            // joins it on again, so the reply is expected to hold just the new words.
            if (existingText.isNotBlank()) append("\nText already in the field, for context only: ").append(existingText)
        }
        val cleaned = when (llmProvider) {
            LlmProvider.GEMINI -> GeminiClient(apiKey).generate(JSONArray().put(JSONObject().put("text", rawText)), instruction)
            LlmProvider.GROQ -> chat(GroqClient.baseUrl, GROQ_MODEL, instruction, rawText)
            LlmProvider.OPENAI -> chat(CloudHttp.baseUrl("voice.openai.url", "https://api.openai.com/v1"), OPENAI_MODEL, instruction, rawText)
        }.trim()
        // check throws IllegalStateException on an empty trimmed reply, so a blank result is never
        // appended.
        check(cleaned.isNotEmpty()) { "Cleanup returned no text" }
        // For example, existing "Hi there  " and cleaned "how are you" give "Hi there how are
        // you".
        return if (existingText.isBlank()) cleaned else "${existingText.trimEnd()} $cleaned"
    }

    private fun chat(baseUrl: String, model: String, instruction: String, rawText: String): String {
        val messages = JSONArray()
            .put(JSONObject().put("role", "system").put("content", instruction))
            .put(JSONObject().put("role", "user").put("content", rawText))
        // Temperature 0 asks the model for its most deterministic output.
        val body = JSONObject().put("model", model).put("temperature", 0).put("messages", messages)
        val json = CloudHttp.post(
            "$baseUrl/chat/completions",
            mapOf("Authorization" to "Bearer $apiKey"),
            "application/json",
            body.toString().toByteArray(),
        )
        // Only the first choice's message is read, and a missing content becomes an empty string,
        // which the caller's check rejects.
        return json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content")
    }

    companion object {
        const val GROQ_MODEL = "llama-3.3-70b-versatile"
        const val OPENAI_MODEL = "gpt-4o-mini"
        const val DEFAULT_PROMPT = "Clean up this dictated text: drop filler words, fix punctuation and capitalization, " +
            "keep the speaker's words and meaning. Reply with the cleaned text only."
    }
}
