/*
 * A splash screen that prepares app-wide state before opening MainActivity. onCreate applies the
 * preference defaults, and onPostCreate starts InitTask. In the background, InitTask picks a
 * writable cache directory and saves it as "cache_dir". It then touches the billing singleton and
 * registers the two software catalogs in ConverterRegistry, advancing the progress bar as it goes.
 * If every candidate directory fails, it falls back to a folder on external storage: it asks for
 * write permission and waits on permissionPending until onRequestPermissionsResult clears it.
 * onPostExecute shows any error in a dialog that finishes the activity, and otherwise opens
 * MainActivity.
 */
package br.com.beltavel.msx2cas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.catalog.SoftwareCatalog;
import app.billing.BillingManager;
import app.billing.ConverterRegistry;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class InitActivity extends FragmentActivity {
    
    public SharedPreferences prefs;
    
    public ProgressBar progressBar;
    
    /**
     * Volatile because onRequestPermissionsResult writes it on the UI thread while
     * getExternalAppDir polls it from InitTask's background thread.
     */
    public volatile boolean permissionPending;
    
    private void exitAppOnError(DialogInterface dialogInterface, int i) {
        this.finish();
    }
    
    public final void showErrorDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        // The dialog's only button finishes the activity.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.play_action_dialog_negative), (dialogInterface, i) -> { this.exitAppOnError(dialogInterface, i); } );
        alertDialog.show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            /* Ignore */
        }
        
        this.setContentView(R.layout.activity_init);
        
        this.initPreferences();
        
        this.progressBar = this.findViewById(R.id.initLoadingBar);
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        new InitTask().execute();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            ImageView imageView = this.findViewById(R.id.loadingLogo);
            imageView.setImageResource(R.drawable.init_loading);
            
            AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
            animation.start();
        }
    }
    
    public final void requestStoragePermission() {
        // If the permission is already granted, the flag stays false and no request is shown.
        if (this.checkStoragePermission() != PackageManager.PERMISSION_GRANTED) {
            this.permissionPending = true;
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 200);
        }
    }
    
    public final int checkStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
    public final void deleteFileIfExists(File pathToFile) {
        if (pathToFile.exists()) {
            pathToFile.delete();
        }
    }
    
    public final String resolveCacheDir() throws IOException {
        // The list order is the priority: internal cache, then the files directory, then each
        // external cache directory; the first that passes testCacheDir wins.
        List<File> targetDirs = new LinkedList<>();
        targetDirs.add(getCacheDir());
        targetDirs.add(getFilesDir());
        targetDirs.addAll(Arrays.asList(getExternalCacheDirs()));
        
        for (File dir : targetDirs) {
            // Entries from getExternalCacheDirs can be null for storage that is not available;
            // these and read-only directories are skipped.
            if (dir == null || !dir.canWrite()) {
                continue;
            }
            
            try {
                return this.testCacheDir(dir);
                
            } catch (Exception ex) {
                Log.w("Cache/Fail", ex);
            }
        }
        
        // Reached only when every candidate fails; an exception here propagates to InitTask and
        // ends in the error dialog.
        return this.testCacheDir(this.getExternalAppDir());
    }
    
    public File getExternalAppDir() {
        this.requestStoragePermission();
        
        // Blocks the calling thread in 500 ms steps until the permission callback clears the flag.
        // It runs on InitTask's background thread, so the UI thread stays free to deliver that
        // callback.
        while (this.permissionPending) {
            this.sleepBriefly();
        }
        
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        
        String prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
        File sdCardDir = new File(prefix + "/msx2cas/");
        // The result of mkdir is not checked, so an existing folder is reused as is.
        sdCardDir.mkdir();
        
        Log.d("Cache/ExtDir", sdCardDir.getAbsolutePath());
        
        return sdCardDir;
    }
    
    /**
     * Tests a directory by writing 2,900,000 copies of a 19-character string, about 55 million
     * characters; any write failure throws. If test-size already exists, createNewFile returns
     * false, nothing is written and the directory passes. The finally block removes the file in
     * every case.
     */
    public final String testCacheDir(File dir) throws IOException {
        char[] sizeTest = "MSX2Cas Test File -".toCharArray();
        String path = dir.getAbsolutePath() + "/test-size";
        Log.i("Cache/TestFile", path);
        File file = new File(path);
        
        try {
            if (file.createNewFile()) {
                FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
                try (BufferedWriter writer = new BufferedWriter(fileWriter)) {
                    for (int n = 0; n < 2900000; ++n) {
                        writer.write(sizeTest);
                    }
                }
            }
            
            return dir.getAbsolutePath();
            
        } finally {
            this.deleteFileIfExists(file);
        }
    }
    
    public final void startMainActivity() {
        Intent launchIntent = new Intent(this.getBaseContext(), MainActivity.class);
        this.startActivity(launchIntent);
        
        this.finish();
    }
    
    public final void saveCacheDir() throws IOException {
        SharedPreferences.Editor prefsEd = this.prefs.edit();
        // Runs on InitTask's background thread; the chosen path is saved only after a directory
        // has passed the test.
        String cachePath = this.resolveCacheDir();
        prefsEd.putString("cache_dir", cachePath);
        prefsEd.apply();
    }
    
    public final void initPreferences() {
        // With readAgain false, the XML defaults are applied only the first time, so values the
        // user has changed are kept.
        PreferenceManager.setDefaultValues(this.getBaseContext(), R.xml.app_settings, false);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplication());
    }
    
    public final void setProgressValue(int number) {
        this.progressBar.setProgress(number);
    }
    
    public final void sleepBriefly() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            /* Ignore */
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the request code used by requestStoragePermission.
        if (requestCode == 200) {
            if (grantResults.length > 0) {
                // A granted result clears the flag and releases the waiting loop; any denied
                // result ends the whole process with System.exit.
                for (final int res : grantResults) {
                    if (res == PackageManager.PERMISSION_GRANTED) {
                        this.permissionPending = false;
                    
                    } else {
                        System.exit(0);
                    }
                }
            }
        }
    }
    
    @SuppressLint("StaticFieldLeak")
    public class InitTask extends AsyncTask<Object, Void, Object> {
        
        @Override
        public Object doInBackground(Object[] params) {
            try {
                InitActivity.this.setProgressValue(10);
                InitActivity.this.saveCacheDir();
                
                InitActivity.this.setProgressValue(20);
                BillingManager.getInstance(InitActivity.this.getApplicationContext());
                
                InitActivity.this.setProgressValue(30);
                // The raw resource id, as a string, is the registry key; the catalog is parsed
                // only when that key is not yet registered, for example on a second run of this
                // activity.
                String casResId = String.valueOf(R.raw.msxcaswavdb);
                if (!ConverterRegistry.contains(casResId)) {
                    SoftwareCatalog casCatalog = new SoftwareCatalog(InitActivity.this.getResources().openRawResource(R.raw.msxcaswavdb));
                    ConverterRegistry.register(casResId, casCatalog);
                }
                
                InitActivity.this.setProgressValue(70);
                String romResId = String.valueOf(R.raw.msxromdb);
                if (!ConverterRegistry.contains(romResId)) {
                    SoftwareCatalog romCatalog = new SoftwareCatalog(InitActivity.this.getResources().openRawResource(R.raw.msxromdb));
                    ConverterRegistry.register(romResId, romCatalog);
                }
                
                InitActivity.this.setProgressValue(100);
                // Holds the bar at 100 for about 500 ms before onPostExecute runs.
                InitActivity.this.sleepBriefly();
                
            } catch (Exception ex) {
                Log.e("Init", ex.getMessage(), ex);
                // Falls back to toString so that an exception without a message still returns a
                // non-null String, which onPostExecute treats as failure.
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            
            return null;
        }
        
        @Override
        public void onPostExecute(Object errorMsgObject) {
            // Only a String result counts as failure; null means every step completed.
            final boolean failed = errorMsgObject != null && errorMsgObject.getClass() == String.class;
            if (failed) {
                InitActivity.this.showErrorDialog(errorMsgObject.toString());
            
            } else if (!InitActivity.this.permissionPending) {
                InitActivity.this.startMainActivity();
            }
        }
    }
}
