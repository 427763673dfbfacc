/*
 * Runs one conversion through PlayTask, either of chosen tape records or of a whole file, and
 * keeps the screen on meanwhile. onPostCreate configures the task from shared preferences: sample
 * rate, inversion and strictness. It also sets the app's cache directory as the output path. It
 * then runs the task on the records from "cas_list" if present, otherwise on the file at
 * "file_path" if it exists, and otherwise shows an access error. onPause cancels the task and
 * finishes the activity, so any pause ends this screen.
 */
package br.com.beltavel.msx2cas;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import common.lib.core.audio.encoding.SampleRate;
import app.msx.cas.core.records.Record;
import app.files.ErrorDisplay;
import app.files.FileCache;
import app.play.PlayTask;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class ConvertActivity extends FragmentActivity {
    
    /**
     * Null until onPostCreate creates it, which is why cancelConversion checks it.
     */
    public PlayTask converter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            /* Ignore */
        }
        
        this.setContentView(R.layout.convert_screen);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        this.cancelConversion();
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        // Keep screen on during the conversion process
        View view = this.findViewById(R.id.convertingLayout);
        view.setKeepScreenOn(true);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String sourcePath = String.valueOf(this.getIntent().getSerializableExtra("file_path"));
        // The extra is read as Object[] and each element is cast to Record below.
        Object[] records = (Object[]) this.getIntent().getSerializableExtra("cas_list");
        File sourceFile = null;
        // A missing extra turns into the text "null", which passes this test; the exists() check
        // below then rejects it.
        if (!sourcePath.isEmpty()) {
            sourceFile = new File(sourcePath);
        }
        
        ErrorDisplay errorDisplay = new ErrorDisplay(view);
        this.converter = PlayTask.create(errorDisplay, this.getBaseContext());
        // When no rate is stored, the default is the value of SampleRate.sr22050 written as a
        // string.
        this.converter.setSampleRate(prefs.getString("sample_rate", String.valueOf(SampleRate.sr22050.getValue())));
        
        // The inverted flag is read from the "invert_wavform" key and strict mode from "reset_rom";
        // renaming keys must keep these pairs.
        this.converter.setInverted(prefs.getBoolean("invert_wavform", false));
        this.converter.setOutputPath(FileCache.getCacheDir(this.getApplication()).getAbsolutePath());
        this.converter.setStrict(prefs.getBoolean("reset_rom", true));
        
        if (records != null) {
            
            int nItems = records.length;
            Record[] itemArr = new Record[nItems];
            for (int index = 0; index < nItems; ++index) {
                itemArr[index] = (Record) records[index];
            }
            
            // The first chosen record's name titles the progress message, even when several
            // records are converted.
            this.showFileName(itemArr[0].getName());
            
            this.converter.setItems(itemArr);
            this.converter.execute();
            
        } else if (sourceFile != null && sourceFile.exists()) {
            
            this.showFileName(sourceFile.getName());
            
            this.converter.setSourceFile(sourceFile);
            this.converter.execute();
            
        } else {
            
            // Reached when there are no records and no existing file; nothing is executed, and the
            // error goes to the same view as PlayTask's errors.
            errorDisplay.showErrorResId(R.string.error_accessing_file);
        }
    }
    
    public void goBack(View v) {
        this.onBackPressed();
    }
    
    /**
     * Also runs from onPause; finish is called even when no task was ever created.
     */
    public final void cancelConversion() {
        Log.d("Convert/Finish", "FinishAll");
        if (this.converter != null) {
            this.converter.cancel(true);
        }
        
        this.finish();
    }
    
    public final void showFileName(String name) {
        TextView progressMsg = this.findViewById(R.id.progressMsg);
        progressMsg.setText(this.getString(R.string.converting_file_title, name));
    }
}
