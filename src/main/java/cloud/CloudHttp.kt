package cloud

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** A cloud API answered with an HTTP error status. */
class ApiException(val statusCode: Int, message: String) : Exception(message)

/** A recognized text, as the speech-to-text APIs return it. */
data class Transcription(val text: String)

/** One JSON POST to a cloud API; the base URLs come from system properties that default to the real services. */
internal object CloudHttp {
    fun baseUrl(property: String, default: String): String = System.getProperty(property, default).trimEnd('/')

    fun post(url: String, headers: Map<String, String>, contentType: String, body: ByteArray): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            connection.setRequestProperty("Content-Type", contentType)
            headers.forEach(connection::setRequestProperty)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw ApiException(code, "HTTP $code: ${text.take(200)}")
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
