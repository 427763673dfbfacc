/*
 * Lists a folder's subfolders and the files whose FileCache type is not INVALID, folders first and
 * each group sorted, behind an up row at position 0. Tapping a row enters a folder, opens a CAS in
 * CasActivity or an MSX file in ConvertActivity through a file_path extra, or unpacks a ZIP into
 * the cache dir and lists its known files. showEntries sets the shared entries and upDir together,
 * and openItem maps row n to entries[n-1], so the two must stay in step.
 */
package br.com.beltavel.msx2cas;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.files.FileCache;
import app.filetype.FileType;

import br.com.beltavel.msx2cas.prefs.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Browses folders for the files the app converts; a ZIP is unpacked into the cache dir first.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The folder being listed; it is the path shown at the top and, after a ZIP is opened, the
     * folder the up row returns to.
     */
    public File currentDir = Environment.getExternalStorageDirectory();

    /** The folder the "\.." row leads to. */
    public File upDir;

    /**
     * The rows after the up row, in display order: row n is entries[n-1].
     */
    public final List<File> entries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        FileCache.cleanOldFiles(this.getApplication());

        ListView listView = this.findViewById(R.id.itemListView);
        listView.setOnItemClickListener(this::openItem);
        this.findViewById(R.id.settingsButton).setOnClickListener(
                view -> this.startActivity(new Intent(this.getBaseContext(), SettingsActivity.class)));

        this.loadDirectory(this.currentDir);
    }

    public final void loadDirectory(File dir) {
        this.currentDir = dir;
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles returns null for a folder that can't be read, so such a folder shows only the
        // up row instead of failing.
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                folders.add(child);
            } else if (!FileType.INVALID.equals(FileCache.fileTypeOf(child.getName()))) {
                files.add(child);
            }
        }
        // A null comparator sorts by File's natural order, a comparison of the path strings.
        folders.sort(null);
        files.sort(null);
        folders.addAll(files);
        // getParentFile is null at the top of the file system, and the up row then does nothing.
        this.showEntries(dir.getParentFile(), folders);
    }

    public final void showEntries(File upDir, List<File> files) {
        this.upDir = upDir;
        this.entries.clear();
        this.entries.addAll(files);

        ((TextView) this.findViewById(R.id.currentPath)).setText(this.currentDir.getAbsolutePath());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item);
        // The up row takes position 0, which shifts every other row one place from its index in
        // entries.
        adapter.add("\\..");
        for (File file : files) {
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        ((ListView) this.findViewById(R.id.itemListView)).setAdapter(adapter);
    }

    private void openItem(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            if (this.upDir != null) {
                this.loadDirectory(this.upDir);
            }
            return;
        }
        // Row n maps to entries[n-1] because the up row occupies position 0.
        File file = this.entries.get(position - 1);
        if (file.isDirectory()) {
            this.loadDirectory(file);
            return;
        }
        // INVALID files are never listed; other types fall through to default and do nothing.
        switch (FileCache.fileTypeOf(file.getName())) {
            case CAS:
                this.startWithFile(CasActivity.class, file);
                break;
            case MSX:
                this.startWithFile(ConvertActivity.class, file);
                break;
            case ZIP:
                // loadDirectory is not called, so currentDir still names the ZIP's folder, and the
                // up row returns there.
                this.showEntries(this.currentDir, this.unpack(file));
                break;
            default:
                break;
        }
    }

    public final void startWithFile(Class<?> activity, File file) {
        Intent intent = new Intent(this.getBaseContext(), activity);
        intent.putExtra("file_path", file.getAbsolutePath());
        this.startActivity(intent);
    }

    /**
     * Unpacks the known files of a ZIP into the cache dir, flat, and returns them.
     */
    public final List<File> unpack(File zip) {
        List<File> unpacked = new ArrayList<>();
        File cacheDir = FileCache.getCacheDir(this.getApplication());
        try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null; ) {
                // The folder part of the entry name is dropped, so every file lands directly in
                // cacheDir, and entries with the same base name map to the same path.
                String name = new File(entry.getName()).getName();
                // Skips folders, files of no known type and ZIPs inside the ZIP.
                if (!entry.isDirectory() && !Arrays.asList(FileType.INVALID, FileType.ZIP).contains(FileCache.fileTypeOf(name))) {
                    // At this point zipStream yields only the current entry's bytes; the returned
                    // path becomes the listed file.
                    unpacked.add(new File(FileCache.saveStreamToFile(new File(cacheDir, name).getAbsolutePath(), zipStream)));
                }
            }
        } catch (IOException e) {
            // On a read error, the files unpacked before it are still returned and listed.
            Log.w("Main/Unzip", e.getMessage(), e);
        }
        return unpacked;
    }
}
