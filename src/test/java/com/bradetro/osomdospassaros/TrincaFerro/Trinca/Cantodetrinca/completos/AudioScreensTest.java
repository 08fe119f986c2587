/*
 * Runs once per screen, end to end. Each row names a screen id and the sources of the five
 * non-empty lines of its info dialog. setUp loads the class Audio<id> by reflection, clears its
 * playlist before setup, and runs the services the screen started. The tests tap the first track
 * and press the positive button. Depending on the case, they first write the track's file and
 * register metadata for its path with the shadow retriever. They then compare the info dialog's
 * message with expected(), which rebuilds the lines from the screen's string arrays and the same
 * metadata.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every screen end to end through its own manager and helpers: the list from its playlist, and
 * the three outcomes of the track dialog's positive button.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * The screen and what its info dialog shows, in order: f0, f1..f3, f5 (f4 is always empty).
     * "i." is a field of the tapped AudioItem, "m." one of the file's metadata.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each string splits on spaces into source tokens. For example, "154690" yields
        // i.fileName, m.title, m.artist, m.album and i.path.
        return Arrays.asList(new Object[][] {
            { "154689", "i.title m.artist m.album m.genre i.description" },
            { "154690", "i.fileName m.title m.artist m.album i.path" },
            { "154691", "i.title m.artist m.album m.year i.path" },
            { "154692", "i.fileName m.title m.artist m.album i.description" },
            { "154697", "i.title m.artist m.album m.genre i.description" },
            { "154698", "i.title m.artist m.album m.genre i.fileName" },
            { "154699", "i.title m.artist m.album m.year i.fileName" },
            { "154700", "i.title m.artist m.album m.year i.description" },
            { "154701", "i.title m.artist m.album m.genre i.description" },
            { "154702", "i.fileName m.title m.artist m.album i.path" },
            { "154703", "i.title m.album m.artist m.genre i.path" },
            { "154704", "i.fileName m.title m.artist m.album i.trackType" },
            { "154706", "i.fileName m.artist m.album m.genre i.path" },
            { "154707", "i.title m.artist m.album m.year i.description" },
            { "154709", "i.title m.artist m.album m.year i.fileName" },
            { "154710", "i.title m.artist m.album m.genre i.path" },
            { "154711", "i.title m.artist m.album m.genre i.description" },
            { "154712", "i.title m.artist m.album m.year i.duration" },
            { "154713", "i.title m.artist m.album m.genre i.path" },
            { "154714", "i.title m.artist m.album m.genre i.duration" },
            { "154716", "i.title m.artist m.album m.genre i.fileName" },
            { "154717", "i.title m.artist m.album m.genre i.path" },
            { "154719", "i.title m.artist m.album m.genre i.path" },
            { "158740", "i.title m.artist m.album m.genre i.fileName" },
            { "158744", "i.title m.artist m.album m.genre i.path" },
            { "158747", "i.title m.artist m.album m.year i.description" },
            { "158750", "i.path m.title m.artist m.album i.description" },
        });
    }

    private final String id;
    /**
     * Source tokens for the current row, in dialog order.
     */
    private final String[] shown;
    private AudioActivity screen;

    public AudioScreensTest(String id, String shown) {
        this.id = id;
        this.shown = shown.split(" ");
    }

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        @SuppressWarnings("unchecked")
        Class<? extends AudioActivity> type = (Class<? extends AudioActivity>) Class.forName(getClass().getPackage().getName() + ".Audio" + id);
        ActivityController<? extends AudioActivity> controller = Robolectric.buildActivity(type);
        // The playlist is cleared before onCreate, so the list is built from the screen's arrays
        // rather than from an earlier one.
        controller.get().setPlaylist(null);
        screen = controller.setup().get();
        TestApp.runStartedServices();
    }

    @Test
    public void listsTheTracksOfItsPlaylistExpandedFromItsArraysAndSaved() {
        ListAdapter adapter = screen.getListAdapter();
        // The adapter's titles must equal the audio<id>_titles array, with exactly two tracks. The
        // playlist must be saved as audio<id>.playlist.
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) adapter.getItem(i);
        }
        assertArrayEquals(array("titles"), titles);
        assertEquals(2, titles.length);
        assertTrue(screen.getFileStreamPath("audio" + id + ".playlist").exists());
    }

    @Test
    public void infoDialogShowsItsOwnFieldsFromTheMetadata() throws Exception {
        // A real file at the first track's path lets the shadow retriever return the metadata
        // registered for that path.
        String path = writeTrackFile();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Canto da manha");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saltator");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mata atlantica");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Canto");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");

        confirmFirstTrack();
        assertEquals(expected(true), shownInfo());
        // The duration from the metadata is stored on the tapped item.
        assertEquals("61000", screen.items.get(0).duration);
        assertNull(screen.trackInfoRequest);
    }

    @Test
    public void missingFileShowsOnlyTheItemsOwnFields() throws Exception {
        // No file is written, so the dialog holds only the item's own fields.
        confirmFirstTrack();
        assertEquals(expected(false), shownInfo());
        assertNull(screen.trackInfoRequest);
    }

    @Test
    public void unreadableFileShowsTheToastAndNoInfo() throws Exception {
        String path = writeTrackFile();
        // The shadow throws for this data source, so reading the metadata fails. The screen must
        // show the toast and leave infoText empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad file"));

        confirmFirstTrack();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("", screen.infoText);
    }

    private String[] array(String name) {
        // Finds the array resource audio<id>_<name> by name, for example audio154689_titles.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier("audio" + id + "_" + name, "array", screen.getPackageName()));
    }

    /** The text the screen's fields make, from the first track and the metadata written above. */
    private String expected(boolean withMetadata) {
        // Track 0's values fill the slots in the order of the row's tokens.
        String fileName = array("files")[0];
        List<String> values = new ArrayList<String>();
        for (String source : shown) {
            String value;
            switch (source) {
                case "i.title": value = array("titles")[0]; break;
                case "i.fileName": value = fileName; break;
                case "i.description": value = array("descriptions")[0]; break;
                case "i.trackType": value = array("track_types")[0]; break;
                case "i.path": value = screen.getFileStreamPath(fileName).getPath(); break;
                // The item gets its duration only from the metadata, so without metadata this line
                // is left out.
                case "i.duration": value = "61000"; break;
                case "m.title": value = "Canto da manha"; break;
                case "m.artist": value = "Saltator"; break;
                case "m.album": value = "Mata atlantica"; break;
                case "m.genre": value = "Canto"; break;
                case "m.year": value = "2019"; break;
                default: throw new IllegalArgumentException(source);
            }
            // && binds tighter than ||. Without metadata, only item fields other than i.duration
            // are kept. For "154690", that leaves the file name and the path.
            if (withMetadata || source.startsWith("i.") && !source.equals("i.duration")) {
                values.add(value);
            }
        }
        // The lines are joined with newlines, the form the dialog's message is compared in.
        return String.join("\n", values);
    }

    private String writeTrackFile() throws Exception {
        File file = screen.getFileStreamPath(array("files")[0]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are enough, because the shadow answers by path, not by file content.
            out.write(new byte[] { 1, 2, 3 });
        }
        return file.getPath();
    }

    private void confirmFirstTrack() {
        shadowOf(screen.getListView()).performItemClick(0);
        // Tapping row 0 opens the track dialog. The positive button then starts the info lookup,
        // and idle runs what it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private String shownInfo() throws Exception {
        String title = screen.getString(R.string.track_info);
        // The info dialog can appear later. Until its title is the track_info string, the latest
        // dialog is still the track dialog.
        TestApp.waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        return shadowOf(info).getMessage().toString();
    }
}
