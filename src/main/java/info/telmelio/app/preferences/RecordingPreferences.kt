/*
 * Preference keys for recording settings: M4A compression and microphone gain.
 */
package info.telmelio.app.preferences

internal const val COMPRESS_TO_M4A_PREF = "compress_to_m4a"

internal const val MIC_GAIN_PREF = "mic_gain"
