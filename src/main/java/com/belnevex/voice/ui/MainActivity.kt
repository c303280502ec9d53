package com.belnevex.voice.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.PrefsProvider
import app.ui.HomeScreenContent
import app.voice2.ApiKeyRepository

/** The app's start: the home screen. */
class MainActivity : ComponentActivity() {
    // Bumped on each return to the screen and by the import's follow-up action, so sections read
    // the disk and settings again.
    private val refresh = mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        refresh.intValue++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PrefsProvider.getPreferences(this)
        val keys = ApiKeyRepository(this)
        setContent {
            MaterialTheme {
                val expanded = remember { mutableStateOf(false) }
                val home = HomeScreenContent(prefs, refresh.intValue, keys, expanded, refresh)
                Scaffold { padding -> home(padding, currentComposer, 0) }
            }
        }
    }
}
