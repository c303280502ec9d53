/*
 * Seeds Compose mutable states with the cleanup and transcription provider names, each read once
 * from the key repository at creation.
 */
package app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.voice2.ApiKeyRepository

internal fun assistProvider(apiKeys: ApiKeyRepository): MutableState<String> = mutableStateOf(apiKeys.cleanupProvider().name)

internal fun dictationProvider(apiKeys: ApiKeyRepository): MutableState<String> = mutableStateOf(apiKeys.transcriptionProvider().name)
