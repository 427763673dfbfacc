/*
 * Streams a raw file as 8-bit mono PCM to an AudioTrack from an AsyncTask background thread, 1024
 * bytes at a time. Other threads steer it through the volatile running and paused flags:
 * togglePause holds the loop in 150 ms sleeps, and stopPlayback ends the loop and releases the
 * track. The track is built once in the constructor and released when playback ends, so each
 * instance plays only once.
 */
package app.billing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WavPlayer extends AsyncTask<Void, Void, Void> {

    public static final String TAG = WavPlayer.class.getName();

    public volatile boolean running = true;
    /**
     * Starts true, but playFile clears it before reading, so playback begins unpaused.
     */
    public volatile boolean paused = true;
    /**
     * Counts bytes read from the file, including a chunk that is waiting in the pause loop and has
     * not been written yet.
     */
    public long bytesPlayed;

    public final AudioTrack audioTrack;
    public final File file;

    public WavPlayer(int sampleRate, File file) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);

        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT,
                minBufferSize, AudioTrack.MODE_STREAM);

        this.file = file;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Log.d("WavPlayer","Play");
        playFile();
        return null;
    }

    public long getBytesPlayed() {
        return bytesPlayed;
    }

    public long getDurationMs() {
        // 8-bit mono uses one byte per sample, so bytes divided by sample rate gives seconds; for
        // example, 88200 bytes at 44100 Hz gives 2000 ms. The whole file length counts, header
        // bytes included.
        return getFileLength() * 1000L / audioTrack.getSampleRate();
    }

    public long getFileLength() {
        return file.length();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return running;
    }

    public void togglePause() {
        paused = !paused;
        Log.d("WavPlayer", "Paused: " + paused);
    }

    public final void playFile() {
        paused = false;

        try (InputStream inputStream = new FileInputStream(file)) {
            audioTrack.play();
            byte[] buffer = new byte[1024];
            int bytesRead;

            // running is checked before each read, so stopPlayback ends the loop after the current
            // chunk.
            while (running && (bytesRead = inputStream.read(buffer)) != -1) {
                bytesPlayed += bytesRead;

                // Waits here between read and write; stopPlayback clears paused so a stopped
                // player leaves this loop.
                while (paused) {
                    sleepBriefly();
                }

                audioTrack.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Runs after end of file, an IO error or a stop, so the track is released however the
            // loop ends.
            stopPlayback();
        }
    }

    public final void sleepBriefly() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException ignored) {
        }
    }

    public void stopPlayback() {
        Log.d("WavPlayer", "Stop");
        // Cancelling with interruption can cut short a sleepBriefly wait on the playing thread.
        this.cancel(true);
        running = false;
        paused = false;

        // Stops and releases the track, played or not; a second call finds it released and skips.
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
            audioTrack.release();

            Log.d("WavPlayer","Released");
        }
    }
}
