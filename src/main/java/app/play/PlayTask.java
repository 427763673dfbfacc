/*
 * Background task that converts either a list of records or a source file into a BaseWriter, then
 * saves the bytes as a WAV file and opens the player screen. Callers configure it through the
 * chained setters before executing it. setItems and setSourceFile each clear the other input, and
 * currentItem picks whichever is set. doInBackground returns either the writer or the caught
 * exception, and onPostExecute branches on that result's type to launch the player or report
 * through the callback.
 */
package app.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.beltavel.msx2cas.PlayActivity;
import br.com.beltavel.msx2cas.R;

import app.file.writer.BaseWriter;
import app.files.ErrorDisplay;
import app.files.FileCache;

import app.msx.cas.converter.Converter;
import app.msx.cas.core.records.Record;
import app.file.error.RomException;
import app.msx.cas.converter.options.LoaderOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public class PlayTask extends AsyncTask<Object, Void, Object> {

    public Record[] items;
    public File sourceFile;
    public boolean strict;
    public Boolean inverted;
    public String sampleRate;
    public String outputPath;
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public ErrorDisplay callback;

    public PlayTask() {
    }

    public PlayTask(ErrorDisplay callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public static PlayTask create(ErrorDisplay caller, Context context) {
        return new PlayTask(caller, context);
    }

    public final BaseWriter decode() throws RomException, Exception {
        // Either setItems or setSourceFile must run first, because items is null after
        // construction. A non-empty record array takes priority over the file.
        if (items.length > 0) {
            return decodeItems(items);
        } else {
            if(sourceFile.exists()) {
                return decodeFile(sourceFile.getAbsolutePath());
            } else {
                // Reaches onPostExecute as a plain exception and is shown as a stack trace.
                throw new Exception("Source file not set!");
            }
        }
    }

    public final BaseWriter decodeFile(String sourceFilePath) throws RomException, IOException {
        Converter converter = newConverter();
        // The strict flag affects only file conversion; converting records ignores it.
        converter.setStrict(strict);
        return converter.convertFile(sourceFilePath);
    }

    public final BaseWriter decodeItems(Record[] items) throws RomException {
        Converter converter = newConverter();
        return converter.convertRecords(Arrays.asList(items));
    }

    @Override
    public Object doInBackground(Object[] params) {
        try {
            // Failures are returned instead of thrown so the UI thread can pick the matching error
            // display.
            return this.decode();
        } catch (RomException | Exception e) {
            return e;
        }
    }

    public final Object currentItem() {
        // Only the first record represents a multi-record job; with no records, this is the file,
        // which may be null.
        return items.length > 0 ? items[0] : sourceFile;
    }

    public final Converter newConverter() {
        LoaderOptions loaderOptions = LoaderOptions.forSampleRate(sampleRate);
        // inverted stays null unless setInverted was called and is passed on unchanged.
        loaderOptions.setInverted(inverted);
        return new Converter(loaderOptions);
    }

    public PlayTask setItems(Record[] items) {
        this.items = items;
        this.sourceFile = null;
        return this;
    }

    public PlayTask setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        this.items = new Record[]{};
        return this;
    }

    public PlayTask setInverted(boolean inverted) {
        this.inverted = inverted;
        return this;
    }

    public PlayTask setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    public PlayTask setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public PlayTask setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public final void launchPlayer(BaseWriter wavWriter) {
        Intent intent = new Intent(context, PlayActivity.class);
        // The new-task flag lets the activity start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Writes the whole buffer to msx2cas.wav under outputPath. If saving fails, the error
            // is reported and the player does not start.
            intent.putExtra("wav_file_path", FileCache.saveStreamToFile(outputPath + "/msx2cas.wav", new ByteArrayInputStream(wavWriter.toByteArray())));
        } catch (IOException e) {
            callback.showErrorResId(R.string.error_writing_buffer);
            return;
        }
        Serializable playItem;
        String playItemKey;
        // Files and records travel under different extra keys so the player can tell which kind it
        // received.
        if(currentItem() instanceof File) {
            playItem = (File) currentItem();
            playItemKey = "play_item_file";
        } else {
            if(currentItem() != null) {
                playItem = (Record) currentItem();
                playItemKey = "play_item_cas";
            } else {
                callback.showErrorResId(R.string.error_detecting_file);
                return;
            }
        }
        intent.putExtra(playItemKey, playItem);
        intent.putExtra("sample_rate", sampleRate);
        intent.putExtra("output_path", outputPath);
        this.context.startActivity(intent);
    }

    @Override
    public void onPostExecute(Object object) {
        try {
            // A null result is treated as a buffer error. Any exception thrown while launching,
            // including a failed cast, is reported as a detection error.
            if (object == null) {
                callback.showErrorResId(R.string.error_writing_buffer);
            } else if (object instanceof RomException) {
                callback.showError((RomException) object);
            } else if (object instanceof Exception) {
                callback.showStackTrace((Exception) object);
            } else {
                launchPlayer((BaseWriter) object);
            }
        } catch (Exception e) {
            callback.showErrorResId(R.string.error_detecting_file);
        }
    }
}
