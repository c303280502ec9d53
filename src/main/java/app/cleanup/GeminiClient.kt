/*
 * Builds generateContent requests for a Gemini model and reads back the reply text. transcribe
 * wraps the WAV bytes as base64 inline audio beside a text instruction and hands those parts to
 * generate. generate sends them as one user turn, adds a system instruction when one is given, and
 * posts the JSON through CloudHttp with the key in the x-goog-api-key header.
 */
package app.cleanup

import cloud.CloudHttp
import cloud.Transcription
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/** Gemini's generateContent API, for transcription (audio inline) and for cleanup. */
class GeminiClient(private val apiKey: String) {
    fun transcribe(wavBytes: ByteArray, prompt: String): Transcription {
        // trim removes the trailing space that is left when prompt is blank.
        val instruction = "Transcribe this audio verbatim. Reply with the transcript only. $prompt".trim()
        val audio = JSONObject().put("mime_type", "audio/wav").put("data", Base64.getEncoder().encodeToString(wavBytes))
        val parts = JSONArray().put(JSONObject().put("text", instruction)).put(JSONObject().put("inline_data", audio))
        return Transcription(generate(parts, null))
    }

    /** Sends [parts] as the user's turn and returns the text of the first candidate. */
    fun generate(parts: JSONArray, systemInstruction: String?): String {
        val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
        if (systemInstruction != null) {
            body.put("system_instruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", systemInstruction))))
        }
        val json = CloudHttp.post(
            "$baseUrl/models/$MODEL:generateContent",
            mapOf("x-goog-api-key" to apiKey),
            "application/json",
            body.toString().toByteArray(),
        )
        // A reply with no candidates, content or parts makes these org.json getters throw
        // JSONException.
        val answer = json.getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts")
        // The text of every part of the first candidate is joined in order, and optString turns a
        // part without text into nothing.
        return (0 until answer.length()).joinToString("") { answer.getJSONObject(it).optString("text") }
    }

    companion object {
        const val MODEL = "gemini-2.0-flash"
        val baseUrl: String get() = CloudHttp.baseUrl("voice.gemini.url", "https://generativelanguage.googleapis.com/v1beta")
    }
}
