/*
 * Uploads WAV audio to Groq's transcription endpoint as a hand-built multipart form and returns
 * the recognized text, passing an optional prompt.
 */
package cloud

import java.io.ByteArrayOutputStream

/** Groq's OpenAI-compatible API: Whisper transcription here, chat through TextCleaner. */
class GroqClient(private val apiKey: String) {
    fun transcribe(wavBytes: ByteArray, prompt: String): Transcription {
        val boundary = "voice-${System.nanoTime()}"
        val body = ByteArrayOutputStream()
        // Opens a part: boundary line, then its Content-Disposition header, with extra header text
        // appended before the header line ends.
        fun part(name: String, extra: String = "") =
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$extra\r\n".toByteArray())
        fun field(name: String, value: String) {
            part(name)
            // The empty line ends the part's headers before its value.
            body.write("\r\n$value\r\n".toByteArray())
        }
        part("file", "; filename=\"audio.wav\"\r\nContent-Type: audio/wav")
        body.write("\r\n".toByteArray())
        body.write(wavBytes)
        body.write("\r\n".toByteArray())
        field("model", TRANSCRIPTION_MODEL)
        field("response_format", "json")
        // A blank prompt is left out of the form entirely.
        if (prompt.isNotBlank()) field("prompt", prompt)
        // The trailing "--" closes the whole form.
        body.write("--$boundary--\r\n".toByteArray())
        val json = CloudHttp.post(
            "$baseUrl/audio/transcriptions",
            mapOf("Authorization" to "Bearer $apiKey"),
            "multipart/form-data; boundary=$boundary",
            body.toByteArray(),
        )
        // A response without "text" gives an empty transcript.
        return Transcription(json.optString("text"))
    }

    companion object {
        const val TRANSCRIPTION_MODEL = "whisper-large-v3-turbo"
        val baseUrl: String get() = CloudHttp.baseUrl("voice.groq.url", "https://api.groq.com/openai/v1")
    }
}
