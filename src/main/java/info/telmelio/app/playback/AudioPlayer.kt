/*
 * Plays one audio file at a time through MediaPlayer. Each new play() releases the previous player
 * first, and onCompleted is posted to the main looper when playback ends or fails.
 */
package info.telmelio.app.playback

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

class AudioPlayer {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null

    fun play(file: File, onCompleted: () -> Unit) {
        stop()
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            player.setOnCompletionListener {
                player.stop()
                mainHandler.post(onCompleted)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion listener, and onCompleted runs only once.
            player.setOnErrorListener { _, _, _ ->
                player.stop()
                mainHandler.post(onCompleted)
                true
            }
            player.prepare()
            player.start()
        } catch (error: Exception) {
            // A file that can't be opened or prepared must not keep the new player's resources.
            player.release()
            throw error
        }
        mediaPlayer = player
    }

    fun stop() {
        // isPlaying can throw when the player is in a bad state, so that check is wrapped and
        // release() still runs.
        val player = mediaPlayer ?: return
        runCatching {
            if (player.isPlaying) {
                player.stop()
            }
        }
        player.release()
        mediaPlayer = null
    }
}
