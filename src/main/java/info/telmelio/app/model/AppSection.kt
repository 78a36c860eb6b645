package info.telmelio.app.model

/**
 * The two sections of the main screen; RecordingService stores the name in its start intent.
 */
enum class AppSection {
    Recordings,
    Planner,
}
