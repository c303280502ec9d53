package app.ui

/** Two values carried together; [kind] 22 holds an imported settings snapshot's keys and settings. */
class ImportedSettings(val kind: Int, val keys: Any?, val settings: Any?)
