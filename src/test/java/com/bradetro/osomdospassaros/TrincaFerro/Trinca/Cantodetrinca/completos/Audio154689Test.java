/*
 * Audio154689 checks that need more than one activity or a direct listener call. setUp clears the
 * static current playlist, builds and sets up one screen, then runs the services that screen
 * started. The reload test builds a second activity and checks its adapter, the playlist manager's
 * title and its status. The dialog test drives the track dialog's buttons and
 * AudioItemListener.onError, then reads the screen's failedFile and trackInfoRequest fields.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What AudioScreensTest does not cover for every screen: the reload from the saved file, and the
 * track dialog's kept-text rule.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio154689Test {
    private Audio154689 screen;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // With no playlist in memory, the screen built next has to make its list afresh.
        Audio154689_PlaylistManager.setCurrentPlaylist(null);
        screen = Robolectric.buildActivity(Audio154689.class).setup().get();
        TestApp.runStartedServices();
    }

    @Test
    public void listsItsTracksFromTheSavedFileOnTheNextRun() throws Exception {
        // Dropping the playlist that the first screen left in memory means the second activity can
        // only get its two tracks from the file the first one saved.
        Audio154689_PlaylistManager.setCurrentPlaylist(null);
        Audio154689 again = Robolectric.buildActivity(Audio154689.class).setup().get();
        TestApp.runStartedServices();
        ListAdapter adapter = again.getListAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Trinca-ferro 1.1", adapter.getItem(0));
        assertEquals("Trinca-ferro 1.2", adapter.getItem(1));
        assertEquals("Canto completo 1", Audio154689_PlaylistManager.getCurrentPlaylist().title);
        assertEquals(PlaylistStatus.FRESH, Audio154689_PlaylistManager.readStatus(again));
    }

    @Test
    public void trackDialogKeepsTheTextForPositiveAndNeutralButNotNegative() throws Exception {
        // The negative button leaves neither a failed file name nor a pending info request behind.
        tapFirstTrack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertNull(screen.failedFile);
        assertNull(screen.trackInfoRequest);

        // The listener is called directly with the neutral button. The text it is given, the
        // second track's name, is kept even though the item is the first track.
        new AudioItemListener(screen, screen.items.get(0)).onError("Trinca-ferro 1.2", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Trinca-ferro 1.2", screen.failedFile);

        // The positive button on the first track then replaces the kept text with that track's own
        // text.
        tapFirstTrack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Trinca-ferro 1.1", screen.failedFile);
    }

    private AlertDialog tapFirstTrack() {
        // A click on row 0 opens the track dialog, so the latest AlertDialog is that dialog.
        shadowOf(screen.getListView()).performItemClick(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
