package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio154689Test {
    private Audio154689 screen;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        Audio154689_PlaylistManager.setCurrentPlaylist(null);
        screen = Robolectric.buildActivity(Audio154689.class).setup().get();
        TestApp.runStartedServices();
    }

    @Test
    public void listsItsTracksExpandedOnFirstRunAndThenFromTheSavedFile() throws Exception {
        assertTitles(screen.getListAdapter());
        assertTrue(screen.getFileStreamPath("audio154689.playlist").exists());
        assertEquals("Canto completo 1", Audio154689_PlaylistManager.getCurrentPlaylist().title);

        Audio154689_PlaylistManager.setCurrentPlaylist(null);
        Audio154689 again = Robolectric.buildActivity(Audio154689.class).setup().get();
        TestApp.runStartedServices();
        assertTitles(again.getListAdapter());
        assertEquals(PlaylistStatus.FRESH, Audio154689_PlaylistManager.readStatus(again));
    }

    private static void assertTitles(ListAdapter adapter) {
        assertEquals(2, adapter.getCount());
        assertEquals("Trinca-ferro 1.1", adapter.getItem(0));
        assertEquals("Trinca-ferro 1.2", adapter.getItem(1));
    }

    @Test
    public void trackDialogKeepsTheTextForPositiveButNotNegative() throws Exception {
        tapFirstTrack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertNull(screen.failedFile);
        assertNull(screen.trackInfoRequest);

        confirmFirstTrack();
        assertEquals("Trinca-ferro 1.1", screen.failedFile);
    }

    @Test
    public void trackInfoFromMetadataShowsTitleArtistAlbumGenre() throws Exception {
        String path = writeTrackFile();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saltator");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mata atlantica");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Canto");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");

        confirmFirstTrack();
        assertEquals("Trinca-ferro 1.1\nSaltator\nMata atlantica\nCanto\nCanto completo 1, primeira parte", shownInfo());
        assertEquals("61000", screen.items.get(0).duration);
        assertNull(screen.trackInfoRequest);
    }

    @Test
    public void missingFileShowsTheItemsOwnTitleAndDescription() throws Exception {
        confirmFirstTrack();
        assertEquals("Trinca-ferro 1.1\nCanto completo 1, primeira parte", shownInfo());
    }

    @Test
    public void unreadableFileShowsTheToast() throws Exception {
        String path = writeTrackFile();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad file"));

        confirmFirstTrack();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.trackInfoShown);
    }

    private String writeTrackFile() throws Exception {
        File file = screen.getFileStreamPath("audio154689_1.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        return file.getPath();
    }

    private AlertDialog tapFirstTrack() {
        shadowOf(screen.getListView()).performItemClick(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void confirmFirstTrack() throws Exception {
        tapFirstTrack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private String shownInfo() throws Exception {
        TestApp.waitFor(() -> screen.trackInfoShown);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        return shadowOf(info).getMessage().toString();
    }
}
