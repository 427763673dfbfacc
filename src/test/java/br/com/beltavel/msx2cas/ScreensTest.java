/*
 * Drives each screen through Robolectric. The file browser lists folders and known files and
 * unpacks a zip into the cache. The tape screen lists the records of a CAS image and passes picked
 * records on in the order they were tapped. Convert writes msx2cas.wav and opens the player, or
 * shows why a file is refused. The player names the catalog entry, plays, pauses and stops. The
 * announcement and cache cleaning are also checked. Screens hand data to each other through intent
 * extras: file_path, cas_list, wav_file_path, sample_rate, play_item_file and play_item_cas.
 */
package br.com.beltavel.msx2cas;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.billing.ConverterRegistry;
import app.billing.WavPlayer;
import app.catalog.SoftwareCatalog;
import app.catalog.digest.FileHasher;
import app.files.FileCache;
import app.file.model.BlockKind;
import app.msx.cas.core.records.Record;
import app.msx.cas.core.records.RecordParser;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    /**
     * BASIC is written whole as a.bas. From its second byte on, it also serves as the data block
     * of each tape record, as in cas().
     */
    static final byte[] BASIC = {(byte) 0xFF, 0x07, (byte) 0x80, 0x0A, 0x00, (byte) 0x81, 0x00, 0x00, 0x00};
    static final byte[] BINARY = {(byte) 0xFE, 0x00, (byte) 0xC0, 0x00, (byte) 0xC0, 0x00, (byte) 0xC0, (byte) 0xC9};

    /**
     * Builds three records of 40 bytes each, 120 bytes in all. Each record is a CAS_HEADER, a
     * 16-byte header of ten 0xD3 bytes and a six-character name, a second CAS_HEADER, then the
     * eight bytes of BASIC after its first. Names are padded to six characters, which is why the
     * tape screen shows "FIRST " with its trailing space.
     */
    static byte[] cas() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : new String[] {"FIRST ", "SECOND", "THIRD "}) {
            out.write(RecordParser.CAS_HEADER, 0, 8);
            byte[] header = new byte[16];
            Arrays.fill(header, 0, 10, (byte) 0xD3);
            System.arraycopy(name.getBytes(), 0, header, 10, 6);
            out.write(header, 0, 16);
            out.write(RecordParser.CAS_HEADER, 0, 8);
            out.write(BASIC, 1, 8);
        }
        return out.toByteArray();
    }

    /**
     * Each screen reads its input path from the "file_path" extra.
     */
    Intent withFile(Class<?> screen, File file) {
        return new Intent(app, screen).putExtra("file_path", file.getAbsolutePath());
    }

    @Test
    public void browseListsFoldersAndKnownFilesOpensThemAndUnpacksZips() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "games/inner.rom"), new byte[16]);
        File bas = write(new File(root, "a.bas"), BASIC);
        File tape = write(new File(root, "b.cas"), cas());
        write(new File(root, "notes.txt"), new byte[1]);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] {"dir/z.bin", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(BINARY);
            }
        }
        write(new File(root, "c.zip"), zip.toByteArray());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.itemListView);
        // Row 0 is the parent entry and folders end with a slash. notes.txt is not listed, while
        // the .bas, .cas and .zip files are.
        assertEquals(Arrays.asList("\\..", "games/", "a.bas", "b.cas", "c.zip"), rows(list));
        tap(list, 1);
        assertEquals(Arrays.asList("\\..", "inner.rom"), rows(list));
        // Row 0 goes back up from games/ to the root, which again has five rows.
        tap(list, 0);
        assertEquals(5, rows(list).size());

        // a.bas opens ConvertActivity and b.cas opens CasActivity, each with the tapped file's
        // path.
        tap(list, 2);
        Intent convert = nextStarted(main);
        assertEquals(ConvertActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(bas.getAbsolutePath(), convert.getStringExtra("file_path"));
        tap(list, 3);
        Intent casScreen = nextStarted(main);
        assertEquals(CasActivity.class.getName(), casScreen.getComponent().getClassName());
        assertEquals(tape.getAbsolutePath(), casScreen.getStringExtra("file_path"));

        tap(list, 4);
        assertEquals(Arrays.asList("\\..", "z.bin"), rows(list));
        // Tapping the zip extracts dir/z.bin into the cache as plain z.bin, without its folder,
        // and lists it. readme.txt is not extracted.
        assertArrayEquals(BINARY, java.nio.file.Files.readAllBytes(new File(cacheDir, "z.bin").toPath()));
        assertFalse(new File(cacheDir, "readme.txt").exists());
    }

    @Test
    public void tapeScreenConvertsPicksInTapOrderAndAsksForAPick() throws Exception {
        File tape = write(new File(cacheDir, "t.cas"), cas());
        CasActivity screen = Robolectric.buildActivity(CasActivity.class, withFile(CasActivity.class, tape)).setup().get();
        ListView list = screen.findViewById(R.id.itemListView);
        // Row 0 is the parent entry and the other rows are the record names from the headers built
        // in cas().
        assertEquals(Arrays.asList("\\..", "FIRST ", "SECOND", "THIRD "), rows(list));

        // Play with nothing selected shows the must_select_files dialog instead of starting a
        // screen.
        screen.findViewById(R.id.playButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.must_select_files), shadowOf(dialog).getMessage().toString());

        // Leaving select mode with back lets it be entered again
        screen.findViewById(R.id.selectButton).performClick();
        screen.findViewById(R.id.backButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selectButton).getVisibility());

        screen.findViewById(R.id.selectButton).performClick();
        // THIRD is tapped before FIRST, so the cas_list checks below prove that tap order is kept,
        // not list order.
        tap(list, 3);
        tap(list, 1);
        screen.findViewById(R.id.playButton).performClick();
        Intent convert = nextStarted(screen);
        assertEquals(ConvertActivity.class.getName(), convert.getComponent().getClassName());
        Object[] picked = (Object[]) convert.getSerializableExtra("cas_list");
        assertEquals("THIRD ", ((Record) picked[0]).getName());
        assertEquals("FIRST ", ((Record) picked[1]).getName());
    }

    @Test
    public void convertWritesTheWavAndOpensThePlayer() throws Exception {
        File bin = write(new File(cacheDir, "game.bin"), BINARY);
        Intent play = nextStarted(Robolectric.buildActivity(ConvertActivity.class, withFile(ConvertActivity.class, bin)).setup().get());
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The wav always goes to msx2cas.wav in the cache directory, and the sample rate travels
        // as a string.
        assertEquals(new File(cacheDir, "msx2cas.wav").getAbsolutePath(), play.getStringExtra("wav_file_path"));
        assertEquals("22050", play.getStringExtra("sample_rate"));
        // The source File itself is passed on, and it compares equal by path.
        assertEquals(bin, play.getSerializableExtra("play_item_file"));

        // A record with one three-char block, handed over through cas_list rather than a file
        // path. The player then receives it as play_item_cas.
        Record record = new Record();
        record.setName("RECORD");
        record.kind = BlockKind.BASIC;
        record.blocks.add(new char[] {1, 2, 3});
        ConvertActivity records = Robolectric.buildActivity(ConvertActivity.class, new Intent(app, ConvertActivity.class)
                .putExtra("cas_list", new Record[] {record})).setup().get();
        assertEquals("RECORD", ((Record) nextStarted(records).getSerializableExtra("play_item_cas")).getName());
    }

    @Test
    public void convertShowsWhyAFileIsRefused() throws Exception {
        File small = write(new File(cacheDir, "small.bin"), new byte[] {(byte) 0xFE, 0});
        ConvertActivity refused = Robolectric.buildActivity(ConvertActivity.class, withFile(ConvertActivity.class, small)).setup().get();
        // The refusal appears only after background work, so the test waits until the OK action
        // shows.
        waitFor("the refusal shows", () -> refused.findViewById(R.id.action_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.file_too_small), ((TextView) refused.findViewById(R.id.progressMsg)).getText().toString());

        ConvertActivity missing = Robolectric.buildActivity(ConvertActivity.class,
                withFile(ConvertActivity.class, new File(cacheDir, "gone.bas"))).setup().get();
        // A missing file shows its error right after setup, with no wait.
        assertEquals(app.getString(R.string.error_accessing_file), ((TextView) missing.findViewById(R.id.progressMsg)).getText().toString());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.action_ok).getVisibility());
    }

    ActivityController<PlayActivity> play(File file) throws Exception {
        // The player is given a 20000-byte file of zeros as its wav. play_item_file only decides
        // the title that is shown.
        File wav = write(new File(cacheDir, "msx2cas.wav"), new byte[20000]);
        return Robolectric.buildActivity(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("wav_file_path", wav.getAbsolutePath()).putExtra("sample_rate", "22050")
                .putExtra("play_item_file", file)).setup();
    }

    @Test
    public void playerPlaysPausesStopsAndNamesTheCatalogEntry() throws Exception {
        File known = write(new File(cacheDir, "known.rom"), BASIC);
        // The catalog's one entry carries the SHA-1 of known.rom, so the player should show "title
        // - company (year)".
        String catalog = "<softwaredb><software><title>Known</title><company>Maker</company><year>1985</year>"
                + "<dump><rom><hash>" + FileHasher.computeSha1(known) + "</hash></rom></dump></software></softwaredb>";
        ConverterRegistry.register(String.valueOf(R.raw.msxromdb), new SoftwareCatalog(new ByteArrayInputStream(catalog.getBytes())));

        PlayActivity screen = play(known).get();
        assertEquals("Known - Maker (1985)", ((TextView) screen.findViewById(R.id.progressMsg)).getText().toString());
        ProgressBar progress = screen.findViewById(R.id.progressBar);
        waitFor("the whole file plays", () -> progress.getProgress() == 100);

        TextView playButton = screen.findViewById(R.id.action_play);
        // The first click pauses the player and relabels the button with play_action_play; the
        // second click resumes it.
        playButton.performClick();
        assertTrue(screen.player.isPaused());
        assertEquals(app.getString(R.string.play_action_play), playButton.getText().toString());
        playButton.performClick();
        assertFalse(screen.player.isPaused());

        // Stopped while it plays, a player reads no further
        WavPlayer stopped = new WavPlayer(22050, screen.player.file);
        // The listener stops the player on its first write to the AudioTrack, so exactly one
        // 1024-byte buffer is counted as played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> stopped.stopPlayback());
        stopped.playFile();
        assertEquals(1024, stopped.getBytesPlayed());

        // Held back, this player is still running when its screen is left
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<PlayActivity> controller = play(write(new File(cacheDir, "other.rom"), BINARY));
        PlayActivity unknown = controller.get();
        // other.rom has no catalog entry, so its file name is shown instead.
        assertEquals("other.rom", ((TextView) unknown.findViewById(R.id.progressMsg)).getText().toString());
        assertTrue(unknown.player.isRunning());
        controller.pause();
        assertFalse(unknown.player.isRunning());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void announcementShowsItsPageAndClosesToMain() throws Exception {
        AnnounceActivity screen = Robolectric.buildActivity(AnnounceActivity.class).setup().get();
        WebView webView = screen.findViewById(R.id.announceWebView);
        // The page is loaded as base64 data, so it is decoded before its HTML is checked.
        String html = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("<html>"));
        ((ViewGroup) webView.getParent()).getChildAt(1).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cacheCleaningDropsWavsAndStaleKnownFiles() throws Exception {
        File wav = write(new File(cacheDir, "new.wav"), new byte[1]);
        File fresh = write(new File(cacheDir, "fresh.rom"), new byte[1]);
        File stale = write(new File(cacheDir, "stale.rom"), new byte[1]);
        File staleOther = write(new File(cacheDir, "stale.txt"), new byte[1]);
        // Twenty minutes old is old enough for the cleaner. The .wav goes whatever its age, the
        // old .rom goes, and the old .txt and the new .rom stay.
        long old = System.currentTimeMillis() - 20 * 60 * 1000L;
        assertTrue(stale.setLastModified(old) && staleOther.setLastModified(old));
        FileCache.cleanOldFiles(app);
        assertFalse(wav.exists() || stale.exists());
        assertTrue(fresh.exists() && staleOther.exists());

        // With no cache dir set, the app's own cache is cleaned, not the storage root
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("cache_dir").commit();
        File own = write(new File(Environment.getExternalStorageDirectory(), "own.wav"), new byte[1]);
        File cached = write(new File(cacheDir, "again.wav"), new byte[1]);
        FileCache.cleanOldFiles(app);
        assertTrue(own.exists());
        assertFalse(cached.exists());
    }
}
