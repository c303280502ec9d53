package magic

/** Text or content descriptions that mark an app's Send control. */
object SendLabels {
    val labels = setOf("Send", "send", "SEND", "Send message", "Send email", "Send SMS")
}
