/*
 * Recording kinds with display labels; fromStorage matches a stored enum name exactly and returns
 * Voice when nothing matches.
 */
package info.telmelio.app.model

enum class RecordingType(val label: String) {
    Voice("Запись"),
    Planner("План"),
    Idea("Идея"),
    Meeting("Встреча"),
    Note("Заметка"),
    Other("Другое");

    companion object {
        fun fromStorage(value: String): RecordingType {
            return entries.firstOrNull { it.name == value } ?: Voice
        }
    }
}
