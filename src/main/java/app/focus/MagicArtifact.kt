package app.focus

import java.io.File

/**
 * Wraps the WAV file held by a MagicSessionRecord.
 */
data class MagicArtifact(val wavFile: File)
