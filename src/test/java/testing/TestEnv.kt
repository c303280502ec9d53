package testing

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.voice2.ApiKeyRepository
import com.belnevex.voice.audio.RecordingStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Helpers shared by the Robolectric tests. */
object TestEnv {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** PCM16 of synthetic speech: one sample per character (its code times 100), as the stand-ins hear it. */
    fun speech(text: String): ByteArray {
        val buffer = ByteBuffer.allocate(text.length * 2).order(ByteOrder.LITTLE_ENDIAN)
        text.forEach { buffer.putShort((it.code * 100).toShort()) }
        return buffer.array()
    }

    /** A WAV of [totalSamples] silent samples with [text] spoken at each sample offset. */
    fun wav(file: File, totalSamples: Int, vararg text: Pair<Int, String>): File {
        val pcm = ByteArray(totalSamples * 2)
        text.forEach { (offset, words) -> speech(words).copyInto(pcm, offset * 2) }
        file.parentFile?.mkdirs()
        file.writeBytes(RecordingStore.wavBytes(pcm))
        return file
    }

    /** Online, with the microphone allowed, room on disk and a Groq transcription key. */
    fun readyToRecord() {
        online(true)
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000)
        ApiKeyRepository(context).putKey("transcription_api_key_groq", "groq-key")
    }

    /** Gives the active network a validated internet connection, or none. */
    fun online(connected: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds, letting background threads work meanwhile. */
    fun awaitMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting on the main looper" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
