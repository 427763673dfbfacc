/*
 * Lists the records of the tape file named by the "file_path" extra and lets the user pick
 * records, in order, for conversion. Each onResume reads the path again and calls loadTape.
 * loadTape parses the file with RecordParser, fills the list with a "\.." row followed by the
 * records, and resets the selection. Tapping a row appends its position to selectedItems and
 * numbers it. The play button collects the chosen Record objects in tap order and starts
 * ConvertActivity with them and the path. The select, play and back buttons form a small mode
 * switch, and the back button's listener swaps between reloading the tape and leaving select mode.
 */
package br.com.beltavel.msx2cas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import br.com.beltavel.msx2cas.prefs.SettingsActivity;

import app.file.error.RomException;
import app.msx.cas.core.records.Record;
import app.msx.cas.core.records.RecordParser;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class CasActivity extends FragmentActivity {
    
    /**
     * Adapter positions in the order they were tapped, without duplicates; loadTape creates a new
     * empty list, so any reload drops the selection.
     */
    public LinkedList<Integer> selectedItems;
    
    public SharedPreferences prefs;
    
    public ListView listView;
    
    /**
     * Set from the intent in onResume; a missing extra becomes the text "null" through
     * String.valueOf.
     */
    public String filePath;
    
    private void enterSelectMode(ImageButton backButton, View item) {
        this.findViewById(R.id.selectButton).setVisibility(View.GONE);
        this.findViewById(R.id.playButton).setVisibility(View.VISIBLE);
        this.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        // loadTape shows play and back again, clears the selection and binds back to reloadTape.
        this.loadTape(this.filePath);
        
        // This has to come after loadTape, which would otherwise leave back bound to reloadTape;
        // in select mode back only restores the buttons.
        backButton.setOnClickListener((button) -> this.exitSelectMode(button));
    }
    
    /**
     * Only button visibility changes; the list and the current selection stay as they are.
     */
    private void exitSelectMode(View backButton) {
        this.findViewById(R.id.selectButton).setVisibility(View.VISIBLE);
        this.findViewById(R.id.playButton).setVisibility(View.GONE);
        this.findViewById(R.id.backButton).setVisibility(View.GONE);
    }
    
    private void playSelected(View item) {
        this.findViewById(R.id.selectButton).setVisibility(View.VISIBLE);
        this.findViewById(R.id.playButton).setVisibility(View.GONE);
        this.findViewById(R.id.backButton).setVisibility(View.GONE);
        
        List<Record> casList = new LinkedList<>();
        // Positions come in tap order, so records follow the user's picks; tapping rows 3 then 1
        // sends row 3's record first.
        for (int index : this.selectedItems) {
            casList.add((Record) this.listView.getAdapter().getItem(index));
        }
        // With nothing chosen, a dialog asks for a selection, and its OK button reloads the tape.
        if (casList.size() > 0) {
            this.convertSelected(this.filePath, casList);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(this.getString(R.string.must_select_files));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.dialog_ok), (iface, actionId) -> {
                iface.dismiss();
                this.loadTape(this.filePath);
            });
            alertDialog.show();
        }
    }
    
    private void openSettings(View item) {
        this.startActivity(new Intent(this.getBaseContext(), SettingsActivity.class));
    }
    
    private void reloadTape(View button) {
        this.loadTape(this.filePath);
    }
    
    private void toggleItemSelection(AdapterView<?> parent, View view, int position, long id) {
        
        CheckedTextView ctv = (CheckedTextView) view;
        String text = ctv.getText().toString();
        
        // Row 0 is the "\.." entry added by loadTape; tapping it closes this screen.
        if (text.contains("\\..")) {
            this.finish();
        } else if (!this.selectedItems.contains(position)) {
            // Only reached for a position not yet in the list, so a second tap on a row neither
            // unchecks it nor renumbers it.
            this.selectedItems.add(position);
            // Appends the pick number to the shown text, for example "#3" on the third pick; only
            // the row view changes, not the Record behind it.
            ctv.setText(String.format(Locale.US, "%s #%d", ctv.getText(), this.selectedItems.size()));
            ctv.setCheckMarkDrawable(R.drawable.action_checked);
        }
    }
    
    /**
     * Copies the list into an array. A null or empty list leaves the array null, and
     * ConvertActivity then falls back to the file path.
     */
    public final void convertSelected(String filePath, List<Record> records) {
        Record[] recordArray = null;
        if (records != null && records.size() > 0) {
            recordArray = new Record[records.size()];
            int index = 0;
            for (Record record : records) {
                recordArray[index] = record;
                ++index;
            }
        }
        
        this.startConvertActivity(filePath, recordArray);
    }
    
    @Override
    public void onBackPressed() {
        this.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            // Loads the AsyncTask class on the main thread; any failure is ignored.
            Class.forName("android.os.AsyncTask");
            
        } catch (Throwable ignore) {
            /* Ignore */
        }
        this.setContentView(R.layout.cas_screen);
        
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplication());
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        this.bindButtons();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The stored value defaults to 0 when the key is absent, which keeps the dot visible.
        int lastNotification = this.prefs.getInt("last_notification", 0);
        this.updateNotificationDot(lastNotification);
        
        this.filePath = String.valueOf(this.getIntent().getSerializableExtra("file_path"));
        this.loadTape(filePath);
    }
    
    public final void startConvertActivity(String filePath, Record[] casList) {
        Intent start = new Intent(this.getBaseContext(), ConvertActivity.class);
        start.putExtra("cas_list", casList);
        start.putExtra("file_path", filePath);
        
        this.startActivity(start);
    }
    
    public final void bindButtons() {
        ImageButton backButton = this.findViewById(R.id.backButton);
        ImageButton playButton = this.findViewById(R.id.playButton);
        
        ImageButton selectButton = this.findViewById(R.id.selectButton);
        selectButton.setOnClickListener((view) -> this.enterSelectMode(backButton, view));
        
        playButton.setOnClickListener((view) -> this.playSelected(view));
        
        ImageButton settingsButton = this.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener((view) -> this.openSettings(view));
    }
    
    public final void updateNotificationDot(int lastNotification) {
        ImageView dot = this.findViewById(R.id.notification_dot);
        // The dot is visible while the value is below 94; for example 0 shows it, and 94 or more
        // hides it.
        dot.setVisibility(lastNotification < 94 ? View.VISIBLE : View.GONE);
    }
    
    public final void loadTape(String filePath) {
        try {
            ImageButton backButton = this.findViewById(R.id.backButton);
            // Back reloads the tape in this mode; enterSelectMode rebinds it right after calling
            // this method.
            backButton.setOnClickListener(view -> reloadTape(view));
            
            this.findViewById(R.id.playButton).setVisibility(View.VISIBLE);
            this.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
            
            // Only a RomException is caught; in that case the warning is logged and the earlier
            // list and selection stay in place.
            RecordParser parser = new RecordParser(new File(filePath));
            List<Record> records = parser.parse();
            
            TextView pathView = this.findViewById(R.id.currentPath);
            pathView.setText(this.getFileName(filePath));
            
            int layoutId = R.layout.list_item;
            ArrayAdapter<Record> arrayAdapter = new ArrayAdapter<>(this, layoutId);
            Record newRecord = new Record();
            // toggleItemSelection recognises this row by its text and finishes the activity, so
            // real records start at position 1.
            newRecord.setName("\\..");
            arrayAdapter.add(newRecord);
            for (int index = 0; index < records.size(); ++index) {
                arrayAdapter.add(records.get(index));
            }
            
            this.selectedItems = new LinkedList<>();
            this.listView = this.findViewById(R.id.itemListView);
            this.listView.setAdapter(arrayAdapter);
            
            // The listener is bound again on every load together with the new adapter.
            this.listView.setOnItemClickListener(this::toggleItemSelection);
            
        } catch (RomException e) {
            Log.w("UpdateCasList", e.getMessage(), e);
        }
    }
    
    public final String getFileName(String filePath) {
        // The greedy pattern strips everything up to the last slash, so "/sdcard/games/tape.cas"
        // becomes "tape.cas"; a path without a slash is unchanged.
        return filePath.replaceAll(".*/", "");
    }
}
