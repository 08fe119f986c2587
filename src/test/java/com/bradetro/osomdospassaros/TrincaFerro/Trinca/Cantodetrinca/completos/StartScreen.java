/*
 * Launches one launcher activity from the manifest under Robolectric, chosen by the "screen"
 * system property. It runs the services the screen started, then prints the screen's title and its
 * list items. It then clicks the first item, confirms the dialog that opens, and waits for either
 * a toast or the track-info dialog, printing whichever appeared. The steps must run in this order,
 * since each one reads what the one before it left behind.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches one of the manifest's launcher screens (-Dscreen=AudioNNNNNN, default the
 * first) under Robolectric, lets its playlist arrive, taps the first track, confirms the track
 * dialog and prints what the screen and its dialogs show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        TestApp.reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // An empty property never matches, because no class name ends in ".", so the first
        // launcher entry is used.
        String wanted = System.getProperty("screen", "");
        String name = entries.get(0).activityInfo.name;
        for (ResolveInfo entry : entries) {
            // A suffix match on "." + name, so "Audio154689" selects the class with that simple
            // name. If several entries match, the last one wins.
            if (entry.activityInfo.name.endsWith("." + wanted)) {
                name = entry.activityInfo.name;
            }
        }
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup().get();
        // Runs the playlist work the screen asked for, so its list is filled before it is read
        // below.
        TestApp.runStartedServices();
        System.out.println("Screen: " + screen.getTitle() + " (" + name + ")");
        // The cast assumes every launcher screen is an AudioActivity; any other activity fails
        // here with a ClassCastException.
        ListAdapter tracks = ((AudioActivity) screen).getListAdapter();
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItem(i));
        }
        shadowOf(((AudioActivity) screen).getListView()).performItemClick(0);
        AlertDialog trackDialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Track dialog: " + shadowOf(trackDialog).getTitle());
        trackDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String infoTitle = screen.getString(R.string.track_info);
        // Stops when either outcome is visible: a toast, or a dialog whose title equals the
        // track_info string.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null
                || infoTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The toast is checked first, so if both a toast and the info dialog appeared, only the
        // toast is printed.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println(shadowOf(info).getTitle() + ":\n" + shadowOf(info).getMessage());
        }
    }
}
