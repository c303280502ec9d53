/*
 * Stand-in for the cloud APIs the app calls: Groq's OpenAI-compatible audio transcription and chat,
 * Gemini's generateContent, and OpenAI's chat. It serves them on 127.0.0.1 with a free port and points
 * the app's clients at itself through the system properties they read (voice.groq.url,
 * voice.gemini.url, voice.openai.url). No speech recognizer can be had here, so transcription
 * "recognizes" synthetic speech: each 16-bit sample that is a non-zero multiple of 100 is one character
 * (sample / 100). Chat and text-only Gemini requests return the sent text cleaned: fillers dropped,
 * sentence case, a final period. A wrong key is refused as the real services refuse it.
 */
package stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class CloudStandIn(
    private val groqKey: String = "groq-key",
    private val geminiKey: String = "gemini-key",
    private val openaiKey: String = "openai-key",
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request's path, in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Requests from this index on get no answer until release(), like a service that has stalled. */
    @Volatile var holdFrom = Int.MAX_VALUE
    private val released = CountDownLatch(1)

    fun release() = released.countDown()

    init {
        server.createContext("/groq/audio/transcriptions") { bearer(it, groqKey) { body ->
            JSONObject().put("text", hear(multipartFile(body, it.requestHeaders.getFirst("Content-Type"))))
        } }
        server.createContext("/groq/chat/completions") { bearer(it, groqKey, ::chat) }
        server.createContext("/openai/chat/completions") { bearer(it, openaiKey, ::chat) }
        server.createContext("/gemini/models/") { exchange ->
            if (exchange.requestHeaders.getFirst("x-goog-api-key") != geminiKey) {
                reply(exchange, 400, JSONObject().put("error", JSONObject().put("code", 400).put("status", "INVALID_ARGUMENT")
                    .put("message", "API key not valid. Please pass a valid API key.")))
            } else {
                reply(exchange, 200, gemini(JSONObject(String(read(exchange)))))
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Points the app's clients at this server. */
    fun install(): CloudStandIn = apply {
        System.setProperty("voice.groq.url", "$baseUrl/groq")
        System.setProperty("voice.gemini.url", "$baseUrl/gemini")
        System.setProperty("voice.openai.url", "$baseUrl/openai")
    }

    override fun close() {
        release()
        listOf("voice.groq.url", "voice.gemini.url", "voice.openai.url").forEach(System::clearProperty)
        server.stop(0)
    }

    private fun bearer(exchange: HttpExchange, key: String, answer: (ByteArray) -> JSONObject) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            reply(exchange, 401, JSONObject().put("error", JSONObject().put("message", "Invalid API Key").put("code", "invalid_api_key")))
        } else {
            reply(exchange, 200, answer(read(exchange)))
        }
    }

    private fun read(exchange: HttpExchange): ByteArray {
        val body = exchange.requestBody.use { it.readBytes() }
        requests += exchange.requestURI.path
        if (requests.size > holdFrom) released.await()
        return body
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun chat(body: ByteArray): JSONObject {
        val messages = JSONObject(String(body)).getJSONArray("messages")
        val user = (0 until messages.length()).map { messages.getJSONObject(it) }.last { it.getString("role") == "user" }
        val message = JSONObject().put("role", "assistant").put("content", clean(user.getString("content")))
        return JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message)))
    }

    private fun gemini(request: JSONObject): JSONObject {
        val parts = request.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        val audio = (0 until parts.length()).map { parts.getJSONObject(it) }.firstOrNull { it.has("inline_data") }
        val text = if (audio != null) {
            hear(Base64.getDecoder().decode(audio.getJSONObject("inline_data").getString("data")))
        } else {
            clean(parts.getJSONObject(parts.length() - 1).getString("text"))
        }
        val content = JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text)))
        return JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", content)))
    }

    companion object {
        private val FILLERS = setOf("um", "uh", "er", "erm", "ah", "hmm")

        /** Drops fillers, capitalizes the first letter and ends with a period. */
        fun clean(text: String): String {
            val kept = text.split(Regex("\\s+")).filter { it.isNotBlank() && it.lowercase().trimEnd(',', '.') !in FILLERS }
            val sentence = kept.joinToString(" ").replaceFirstChar { it.uppercase() }
            return if (sentence.isEmpty() || sentence.last() in ".!?") sentence else "$sentence."
        }

        /** The characters spoken in a 16-bit mono WAV, as described at the top of this file. */
        fun hear(wav: ByteArray): String {
            val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val text = StringBuilder()
            while (samples.hasRemaining()) {
                val value = samples.get().toInt()
                if (value > 0 && value % 100 == 0) text.append((value / 100).toChar())
            }
            return text.toString().trim()
        }

        private fun multipartFile(body: ByteArray, contentType: String): ByteArray {
            val boundary = "--" + contentType.substringAfter("boundary=")
            val text = String(body, Charsets.ISO_8859_1)
            val part = text.split(boundary).first { it.contains("name=\"file\"") }
            return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }
}
