/*
 * Stand-in for the native FFmpeg media player, which no registry here serves and whose native
 * library would not load here. Only its constructor is called; android.media.MediaPlayer does the
 * player's work.
 */
package wseemann.media;

import android.media.MediaPlayer;

public class FFmpegMediaPlayer extends MediaPlayer {
}
