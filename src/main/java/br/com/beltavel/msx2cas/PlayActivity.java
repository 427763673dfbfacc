/*
 * Plays the WAV file named by the wav_file_path extra at the rate given in the sample_rate extra,
 * through a WavPlayer started in onCreate. The title comes from a Record extra or, failing that,
 * from the catalog entry or name of a File extra. Progress is polled every 250 ms on the main
 * looper until the player stops. onPause cancels pending polls, stops playback and finishes, so
 * the screen is never resumed.
 */
package br.com.beltavel.msx2cas;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.billing.ConverterRegistry;
import app.billing.WavPlayer;
import app.catalog.SoftwareEntry;
import app.catalog.digest.FileHasher;
import app.msx.cas.core.records.Record;

import java.io.File;
import java.io.IOException;

/**
 * Plays the converted tape audio, with play/pause and progress; leaving the screen stops it.
 */
public class PlayActivity extends FragmentActivity {

    public WavPlayer player;

    /**
     * Bound to the main looper, so the posted showProgress calls run on the UI thread and can
     * update views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_play);

        ((TextView) this.findViewById(R.id.progressMsg)).setText(this.playedName());

        // The rate travels as a string; a missing or non-numeric value makes parseInt throw.
        int sampleRate = Integer.parseInt(this.getIntent().getStringExtra("sample_rate"));
        this.player = new WavPlayer(sampleRate, new File(this.getIntent().getStringExtra("wav_file_path")));
        this.player.execute();

        Button playButton = this.findViewById(R.id.action_play);
        playButton.setOnClickListener(view -> {
            this.player.togglePause();
            // The label names the action the next tap will take: Play while paused, Pause while
            // playing.
            playButton.setText(this.player.isPaused() ? R.string.play_action_play : R.string.play_action_pause);
        });
        this.showProgress();
    }

    /**
     * The catalog's title, company and year for a known file, else its name; a tape record's name.
     */
    public final String playedName() {
        Record record = (Record) this.getIntent().getSerializableExtra("play_item_cas");
        // A tape record takes precedence over a file; only its name is shown.
        if (record != null) {
            return record.getName();
        }
        File file = (File) this.getIntent().getSerializableExtra("play_item_file");
        try {
            // If hashing fails, the IOException is logged and the file's plain name is used
            // instead.
            SoftwareEntry entry = ConverterRegistry.findByHash(FileHasher.computeSha1(file));
            if (entry != null) {
                return this.getString(R.string.play_item_entry, entry.getTitle(), entry.getCompany(), entry.getYear());
            }
        } catch (IOException e) {
            Log.w("Play/Hash", e.getMessage(), e);
        }
        return file.getName();
    }

    public final void showProgress() {
        // Read first: once the player has stopped, the count read after it is the final one.
        boolean running = this.player.isRunning();
        ProgressBar progressBar = this.findViewById(R.id.progressBar);
        // Math.max(1, …) avoids dividing by zero for an empty file; for example, 5000 of 20000
        // bytes gives 25.
        progressBar.setProgress((int) (this.player.getBytesPlayed() * 100 / Math.max(1, this.player.getFileLength())));
        if (running) {
            this.handler.postDelayed(this::showProgress, 250);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the queued showProgress call, so none runs after playback is stopped.
        this.handler.removeCallbacksAndMessages(null);
        this.player.stopPlayback();
        this.finish();
    }
}
