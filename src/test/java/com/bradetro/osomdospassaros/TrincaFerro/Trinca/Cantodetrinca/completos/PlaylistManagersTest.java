/*
 * Drives each of the 28 playlist managers in MANAGERS through the intents a screen would send, and
 * records what happens as a single list of events. Events come from two sources, in the order they
 * arrive. The first is a local broadcast receiver per manager, filtered on that manager's
 * broadcast actions. The second is a shared-preferences listener that samples the manager's status
 * and its three busy flags whenever its preferences change. setUp must register both before any
 * test runs. Each test clears the log, hands one intent to TestApp, and compares the joined log to
 * an expected line, using the class's simple name as the assertion message.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The jobs of all 28 playlist managers, each driven through its own intents as the screens send
 * them and read back through its own broadcasts and static calls; then the rules they rest on.
 * Each job is checked as one line of events: the statuses the manager passes through, as its
 * status queries report them while it works (flags L, S, E: isLoading, isSaving, isExpanding or
 * their namesakes), then the broadcasts it sent (action, STATUS, FILENAME, PLAYLIST_ID).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000. The age tests date files 2 * DAY in
     * the past, DAY / 2 in the past, and DAY in the future.
     */
    private static final long DAY = 86400000L;
    /**
     * The expected tracks() rendering after an expansion from the screen's resource arrays. It is
     * four Arrays.toString blocks, for files, titles, descriptions and track types, joined with no
     * separator.
     */
    private static final String SCREEN_TRACKS = "[audio154689_1.mp3, audio154689_2.mp3][Trinca-ferro 1.1, Trinca-ferro 1.2]"
            + "[Canto completo 1, primeira parte, Canto completo 1, segunda parte][mp3, mp3]";

    /** A manager: its class, its action and extra prefixes, and its static calls. */
    private static final class Manager {
        /**
         * The service class that Robolectric builds and that explicit action intents are addressed
         * to.
         */
        final Class<? extends IntentService> type;
        /**
         * Per-class prefix for actions ("action.X") and broadcasts ("broadcast.X"). Without its
         * trailing dot, it is also the name of the preferences file that holds the status.
         */
        final String prefix;
        /**
         * Prefix for extra keys, such as extra + "FILENAME". It depends only on the org, so every
         * manager with the same org shares it.
         */
        final String extra;
        /**
         * The manager's own static factory for a load intent, called with a context and a file
         * name.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Reads the manager's static current playlist; setCurrent replaces it, and null clears it.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the manager's PlaylistStatus from a context; its toString is the first word of
         * every preference event.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The three busy flags print as L, S and E. For several managers these map to combined
         * queries such as isLoadingOrExpanding, yet every manager is expected to show "LSE" while
         * EXPANDING.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;

        /**
         * The org must match the package the manager builds its action strings from. Otherwise the
         * filter in setUp matches none of its broadcasts and the expected events go missing.
         */
        Manager(Class<? extends IntentService> type, String org, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
            String base = org + ".osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.";
            this.type = type;
            // For example, Audio154689_PlaylistManager with org "com.bradetro" gives base +
            // "Audio154689.PlaylistManager.". Actions then read prefix + "action.LOAD", and the
            // preferences are named base + "Audio154689.PlaylistManager".
            this.prefix = base + type.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
            this.extra = base + "PlaylistManager.extra.";
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }
    }

    /**
     * Every test iterates this list in order, so a failure message names the first manager that
     * breaks. The same files (m.playlist, s.playlist and others) are reused across managers, and
     * later saves overwrite earlier ones.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio154686_PlaylistManager.class, "com.bradetro", Audio154686_PlaylistManager::createLoadIntent,
                    Audio154686_PlaylistManager::getCurrentPlaylist, Audio154686_PlaylistManager::setCurrentPlaylist, Audio154686_PlaylistManager::readStatus,
                    Audio154686_PlaylistManager::isLoading, Audio154686_PlaylistManager::isSaving, Audio154686_PlaylistManager::isExpanding),
            new Manager(Audio154689_PlaylistManager.class, "com.bradetro", Audio154689_PlaylistManager::createLoadIntent,
                    Audio154689_PlaylistManager::getCurrentPlaylist, Audio154689_PlaylistManager::setCurrentPlaylist, Audio154689_PlaylistManager::readStatus,
                    Audio154689_PlaylistManager::isLoading, Audio154689_PlaylistManager::isSaving, Audio154689_PlaylistManager::isExpanding),
            new Manager(Audio154690_PlaylistManager.class, "com.sampledev", Audio154690_PlaylistManager::createLoadIntent,
                    Audio154690_PlaylistManager::getPlaylist, Audio154690_PlaylistManager::setPlaylist, Audio154690_PlaylistManager::getStatus,
                    Audio154690_PlaylistManager::isLoading, Audio154690_PlaylistManager::isSaving, Audio154690_PlaylistManager::isExpanding),
            new Manager(Audio154691_PlaylistManager.class, "com.samplestudio", Audio154691_PlaylistManager::createLoadIntent,
                    Audio154691_PlaylistManager::getLoadedPlaylist, Audio154691_PlaylistManager::setLoadedPlaylist, Audio154691_PlaylistManager::getStatus,
                    Audio154691_PlaylistManager::isLoadingOrExpanding, Audio154691_PlaylistManager::isSavingOrExpanding, Audio154691_PlaylistManager::isExpanding),
            new Manager(Audio154692_PlaylistManager.class, "com.bradetro", Audio154692_PlaylistManager::createLoadIntent,
                    Audio154692_PlaylistManager::getCurrentPlaylist, Audio154692_PlaylistManager::setCurrentPlaylist, Audio154692_PlaylistManager::readStatus,
                    Audio154692_PlaylistManager::isLoading, Audio154692_PlaylistManager::isSaving, Audio154692_PlaylistManager::isExpanding),
            new Manager(Audio154697_PlaylistManager.class, "com.sampledev", Audio154697_PlaylistManager::createLoadIntent,
                    Audio154697_PlaylistManager::getCurrentPlaylist, Audio154697_PlaylistManager::setCurrentPlaylist, Audio154697_PlaylistManager::getStatus,
                    Audio154697_PlaylistManager::isLoadingOrExpanding, Audio154697_PlaylistManager::isSavingOrExpanding, Audio154697_PlaylistManager::isExpanding),
            new Manager(Audio154698_PlaylistManager.class, "com.bradetro", Audio154698_PlaylistManager::buildLoadIntent,
                    Audio154698_PlaylistManager::getLoadedPlaylist, Audio154698_PlaylistManager::setLoadedPlaylist, Audio154698_PlaylistManager::getStatus,
                    Audio154698_PlaylistManager::isLoadingOrExpanding, Audio154698_PlaylistManager::isSavingOrExpanding, Audio154698_PlaylistManager::isExpanding),
            new Manager(Audio154699_PlaylistManager.class, "com.bradetro", Audio154699_PlaylistManager::createLoadIntent,
                    Audio154699_PlaylistManager::getCurrentPlaylist, Audio154699_PlaylistManager::setCurrentPlaylist, Audio154699_PlaylistManager::readStatus,
                    Audio154699_PlaylistManager::isLoadingOrExpanding, Audio154699_PlaylistManager::isSavingOrExpanding, Audio154699_PlaylistManager::isExpanding),
            new Manager(Audio154700_PlaylistManager.class, "com.example", Audio154700_PlaylistManager::createLoadIntent,
                    Audio154700_PlaylistManager::getCurrentPlaylist, Audio154700_PlaylistManager::setCurrentPlaylist, Audio154700_PlaylistManager::getStatus,
                    Audio154700_PlaylistManager::isLoading, Audio154700_PlaylistManager::isSaving, Audio154700_PlaylistManager::isExpanding),
            new Manager(Audio154701_PlaylistManager.class, "com.example", Audio154701_PlaylistManager::buildLoadIntent,
                    Audio154701_PlaylistManager::getLoadedPlaylist, Audio154701_PlaylistManager::setLoadedPlaylist, Audio154701_PlaylistManager::readStatus,
                    Audio154701_PlaylistManager::isLoading, Audio154701_PlaylistManager::isBusySaving, Audio154701_PlaylistManager::isExpanding),
            new Manager(Audio154702_PlaylistManager.class, "com.example", Audio154702_PlaylistManager::createLoadIntent,
                    Audio154702_PlaylistManager::getCurrentPlaylist, Audio154702_PlaylistManager::setCurrentPlaylist, Audio154702_PlaylistManager::getStatus,
                    Audio154702_PlaylistManager::isLoadingOrExpanding, Audio154702_PlaylistManager::isSavingOrExpanding, Audio154702_PlaylistManager::isExpanding),
            new Manager(Audio154703_PlaylistManager.class, "com.samplestudio", Audio154703_PlaylistManager::createLoadIntent,
                    Audio154703_PlaylistManager::getCurrentPlaylist, Audio154703_PlaylistManager::setCurrentPlaylist, Audio154703_PlaylistManager::readStatus,
                    Audio154703_PlaylistManager::isLoadingOrExpanding, Audio154703_PlaylistManager::isSavingOrExpanding, Audio154703_PlaylistManager::isExpanding),
            new Manager(Audio154704_PlaylistManager.class, "com.birdapps", Audio154704_PlaylistManager::createLoadIntent,
                    Audio154704_PlaylistManager::getCurrentPlaylist, Audio154704_PlaylistManager::setCurrentPlaylist, Audio154704_PlaylistManager::getStatus,
                    Audio154704_PlaylistManager::isLoading, Audio154704_PlaylistManager::isSaving, Audio154704_PlaylistManager::isExpanding),
            new Manager(Audio154706_PlaylistManager.class, "com.example", Audio154706_PlaylistManager::createLoadIntent,
                    Audio154706_PlaylistManager::getCurrentPlaylist, Audio154706_PlaylistManager::setCurrentPlaylist, Audio154706_PlaylistManager::getStatus,
                    Audio154706_PlaylistManager::isLoadingOrExpanding, Audio154706_PlaylistManager::isSavingOrExpanding, Audio154706_PlaylistManager::isExpanding),
            new Manager(Audio154707_PlaylistManager.class, "com.example.studio", Audio154707_PlaylistManager::newLoadIntent,
                    Audio154707_PlaylistManager::getCurrentPlaylist, Audio154707_PlaylistManager::setCurrentPlaylist, Audio154707_PlaylistManager::getStatus,
                    Audio154707_PlaylistManager::isLoadingOrExpanding, Audio154707_PlaylistManager::isSavingOrExpanding, Audio154707_PlaylistManager::isExpanding),
            new Manager(Audio154709_PlaylistManager.class, "com.acmeapps", Audio154709_PlaylistManager::createLoadIntent,
                    Audio154709_PlaylistManager::getLastPlaylist, Audio154709_PlaylistManager::setLastPlaylist, Audio154709_PlaylistManager::readStatus,
                    Audio154709_PlaylistManager::isLoadingOrExpanding, Audio154709_PlaylistManager::isSavingOrExpanding, Audio154709_PlaylistManager::isExpanding),
            new Manager(Audio154710_PlaylistManager.class, "com.bradetro", Audio154710_PlaylistManager::createLoadIntent,
                    Audio154710_PlaylistManager::getPlaylist, Audio154710_PlaylistManager::setPlaylist, Audio154710_PlaylistManager::getStatus,
                    Audio154710_PlaylistManager::isLoadingOrExpanding, Audio154710_PlaylistManager::isSavingOrExpanding, Audio154710_PlaylistManager::isExpanding),
            // Its readStatus is private, so the test reaches it by reflection.
            new Manager(Audio154711_PlaylistManager.class, "com.bradetro", Audio154711_PlaylistManager::createLoadIntent,
                    Audio154711_PlaylistManager::getCurrentPlaylist, Audio154711_PlaylistManager::setCurrentPlaylist, PlaylistManagersTest::status154711,
                    Audio154711_PlaylistManager::isLoadingOrExpanding, Audio154711_PlaylistManager::isSavingOrExpanding, Audio154711_PlaylistManager::isExpanding),
            new Manager(Audio154712_PlaylistManager.class, "com.bradetro", Audio154712_PlaylistManager::newLoadIntent,
                    Audio154712_PlaylistManager::getCurrentPlaylist, Audio154712_PlaylistManager::setCurrentPlaylist, Audio154712_PlaylistManager::getStatus,
                    Audio154712_PlaylistManager::isLoadingOrExpanding, Audio154712_PlaylistManager::isSavingOrExpanding, Audio154712_PlaylistManager::isExpanding),
            new Manager(Audio154713_PlaylistManager.class, "com.exampleauthor", Audio154713_PlaylistManager::createLoadIntent,
                    Audio154713_PlaylistManager::getLoadedPlaylist, Audio154713_PlaylistManager::setLoadedPlaylist, Audio154713_PlaylistManager::readStatus,
                    Audio154713_PlaylistManager::isLoadingOrExpanding, Audio154713_PlaylistManager::isSavingOrExpanding, Audio154713_PlaylistManager::isExpanding),
            new Manager(Audio154714_PlaylistManager.class, "com.examplestudio", Audio154714_PlaylistManager::createLoadIntent,
                    Audio154714_PlaylistManager::getLoadedPlaylist, Audio154714_PlaylistManager::setLoadedPlaylist, Audio154714_PlaylistManager::readStatus,
                    Audio154714_PlaylistManager::isLoadingOrExpanding, Audio154714_PlaylistManager::isSavingOrExpanding, Audio154714_PlaylistManager::isExpanding),
            new Manager(Audio154716_PlaylistManager.class, "com.bradetro", Audio154716_PlaylistManager::newLoadIntent,
                    Audio154716_PlaylistManager::getLoadedPlaylist, Audio154716_PlaylistManager::setLoadedPlaylist, Audio154716_PlaylistManager::readStatus,
                    Audio154716_PlaylistManager::isLoadingOrExpanding, Audio154716_PlaylistManager::isSavingOrExpanding, Audio154716_PlaylistManager::isExpanding),
            new Manager(Audio154717_PlaylistManager.class, "com.samplecoder", Audio154717_PlaylistManager::createLoadIntent,
                    Audio154717_PlaylistManager::getCurrentPlaylist, Audio154717_PlaylistManager::setCurrentPlaylist, Audio154717_PlaylistManager::readStatus,
                    Audio154717_PlaylistManager::isLoading, Audio154717_PlaylistManager::isSaving, Audio154717_PlaylistManager::isExpanding),
            new Manager(Audio154719_PlaylistManager.class, "com.studioexample", Audio154719_PlaylistManager::createLoadIntent,
                    Audio154719_PlaylistManager::getCurrentPlaylist, Audio154719_PlaylistManager::setCurrentPlaylist, Audio154719_PlaylistManager::readStatus,
                    Audio154719_PlaylistManager::isLoadingOrExpanding, Audio154719_PlaylistManager::isSavingOrExpanding, Audio154719_PlaylistManager::isExpanding),
            new Manager(Audio158740_PlaylistManager.class, "com.example", Audio158740_PlaylistManager::createLoadIntent,
                    Audio158740_PlaylistManager::getLoadedPlaylist, Audio158740_PlaylistManager::setLoadedPlaylist, Audio158740_PlaylistManager::getStatus,
                    Audio158740_PlaylistManager::isBusy, Audio158740_PlaylistManager::isWorking, Audio158740_PlaylistManager::isExpanding),
            new Manager(Audio158744_PlaylistManager.class, "com.bradetro", Audio158744_PlaylistManager::createLoadIntent,
                    Audio158744_PlaylistManager::getLoadedPlaylist, Audio158744_PlaylistManager::setLoadedPlaylist, Audio158744_PlaylistManager::readStatus,
                    Audio158744_PlaylistManager::isLoadingOrExpanding, Audio158744_PlaylistManager::isSavingOrExpanding, Audio158744_PlaylistManager::isExpanding),
            new Manager(Audio158747_PlaylistManager.class, "com.example", Audio158747_PlaylistManager::newLoadIntent,
                    Audio158747_PlaylistManager::getCurrentPlaylist, Audio158747_PlaylistManager::setCurrentPlaylist, Audio158747_PlaylistManager::readStatus,
                    Audio158747_PlaylistManager::isLoading, Audio158747_PlaylistManager::isSaving, Audio158747_PlaylistManager::isExpanding),
            new Manager(Audio158750_PlaylistManager.class, "com.example", Audio158750_PlaylistManager::createLoadIntent,
                    Audio158750_PlaylistManager::getCurrentPlaylist, Audio158750_PlaylistManager::setCurrentPlaylist, Audio158750_PlaylistManager::getStatus,
                    Audio158750_PlaylistManager::isLoadingOrExpanding, Audio158750_PlaylistManager::isSavingOrExpanding, Audio158750_PlaylistManager::isExpanding));

    /**
     * Shared log, filled by both the receivers and the preference listeners in arrival order. run
     * clears it before each intent.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * SharedPreferences keeps change listeners only through weak references. Holding the lambdas
     * here stops them from being collected mid-test, which would silently drop the status events.
     */
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        for (Manager m : MANAGERS) {
            // Resets each manager's static current playlist, which otherwise carries over from the
            // previous test. Tests that need a playlist set one themselves.
            m.setCurrent.accept(null);
            IntentFilter filter = new IntentFilter();
            // Only these five broadcast names are recorded. Any other action from a manager never
            // reaches events.
            for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(m.prefix + "broadcast." + broadcast);
            }
            // An intent only matches a filter if every category it carries is listed in the
            // filter. Adding the default category lets broadcasts that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The event starts with the action suffix, such as "PLAYLIST_LOADED". The
                    // extras are then appended in the fixed order STATUS, FILENAME, PLAYLIST_ID,
                    // so a successful load of m.playlist with id "saved" reads "PLAYLIST_LOADED
                    // m.playlist saved".
                    StringBuilder event = new StringBuilder(intent.getAction().substring(m.prefix.length() + "broadcast.".length()));
                    for (String key : new String[] { "STATUS", "FILENAME", "PLAYLIST_ID" }) {
                        String value = intent.getStringExtra(m.extra + key);
                        // Null and empty extras are both skipped. That is why a load of "" ends in
                        // "ERROR ERROR_LOADING" with no trailing file name.
                        if (value != null && !value.isEmpty()) {
                            event.append(' ').append(value);
                        }
                    }
                    events.add(event.toString());
                }
            }, filter);
            // The managers keep their status in preferences named after their prefix.
            SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> events.add(m.status.apply(app) + " "
                    + (m.loading.test(app) ? "L" : "-") + (m.saving.test(app) ? "S" : "-") + (m.expanding.test(app) ? "E" : "-"));
            listeners.add(listener);
            // The listener fires on any key, so each write to the manager's preferences logs one
            // event, such as "LOADING L--", read back after that write.
            app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Each status change shows up before the broadcast that ends the job, so the expected lines
     * list preference events first.
     */
    @Test
    public void loadSetsTheCurrentPlaylistOrTellsWhyNot() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.type.getSimpleName();
            // createLoadIntent's max age of 0 accepts a file of any age.
            save("m.playlist", new Playlist("saved", "Saved"), System.currentTimeMillis() - 2 * DAY);
            // With no max age, the two-day-old file passes as FRESH. The status goes LOADING with
            // only L set, then FRESH with no flags, and PLAYLIST_LOADED carries the file name and
            // the loaded playlist's id.
            assertEquals(name, "LOADING L--, FRESH ---, PLAYLIST_LOADED m.playlist saved", run(m.loadIntent.apply(app, "m.playlist")));
            Playlist loaded = m.current.get();
            assertEquals(name, "saved", loaded.id);
            // Here the max age is one day against a file two days old, so the load stops at STALE
            // and nothing is replaced. The broadcast carries STATUS before FILENAME.
            assertEquals(name, "LOADING L--, STALE ---, PLAYLIST_NOT_LOADED STALE m.playlist", run(maxAge(m, "m.playlist", DAY)));
            // A file that does not exist gives NOT_FOUND, not an error, and still broadcasts
            // PLAYLIST_NOT_LOADED.
            assertEquals(name, "LOADING L--, NOT_FOUND ---, PLAYLIST_NOT_LOADED NOT_FOUND none.playlist", run(m.loadIntent.apply(app, "none.playlist")));
            // The three bytes 1, 2, 3 are meant to be unreadable as a playlist, which drives the
            // ERROR_LOADING case below.
            try (FileOutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
                out.write(new byte[] { 1, 2, 3 });
            }
            assertEquals(name, "LOADING L--, ERROR_LOADING ---, PLAYLIST_NOT_LOADED ERROR_LOADING bad.playlist", run(m.loadIntent.apply(app, "bad.playlist")));
            // An empty file name ends in the ERROR broadcast rather than PLAYLIST_NOT_LOADED, even
            // though the status is the same ERROR_LOADING.
            assertEquals(name, "LOADING L--, ERROR_LOADING ---, ERROR ERROR_LOADING", run(m.loadIntent.apply(app, "")));
            // None of the failed loads above may replace the playlist that the first load set.
            assertSame(name, loaded, m.current.get());
        }
    }

    @Test
    public void aPositiveMaxAgeLoadsAYoungerFileButNotOneDatedInTheFuture() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.type.getSimpleName();
            // A file dated one day ahead is expected to be STALE under a one-day max age. A plain
            // now-minus-modified check would give a negative age, and that alone would pass.
            save("m.playlist", new Playlist("saved", "Saved"), System.currentTimeMillis() + DAY);
            assertEquals(name, "LOADING L--, STALE ---, PLAYLIST_NOT_LOADED STALE m.playlist", run(maxAge(m, "m.playlist", DAY)));
            // Half a day old is under the one-day max age, so this load is FRESH.
            save("m.playlist", new Playlist("saved", "Saved"), System.currentTimeMillis() - DAY / 2);
            assertEquals(name, "LOADING L--, FRESH ---, PLAYLIST_LOADED m.playlist saved", run(maxAge(m, "m.playlist", DAY)));
        }
    }

    @Test
    public void expandAddsTheScreenTracksAndSavesWhenAsked() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.type.getSimpleName();
            // setUp left no current playlist, so expanding fails with ERROR_EXPANDING. Even with
            // saving asked for, no SAVING status appears.
            assertEquals(name, "EXPANDING LSE, ERROR_EXPANDING ---, ERROR ERROR_EXPANDING", run(expand(m, true)));
            m.setCurrent.accept(new Playlist("screen", "Screen"));
            // Without saving, the status goes EXPANDING then EXPANDED. The broadcast carries only
            // the playlist id; the FILENAME given in the intent is not echoed back.
            assertEquals(name, "EXPANDING LSE, EXPANDED ---, PLAYLIST_EXPANDED screen", run(expand(m, false)));
            assertEquals(name, SCREEN_TRACKS, tracks(m.current.get()));
            // The expanded playlist must be the very object the AudioService static field holds,
            // not a copy.
            assertSame(name, m.current.get(), AudioService.playlist);
            assertFalse(name, app.getFileStreamPath("e.playlist").exists());

            // A fresh playlist is set, because the previous expansion already appended the screen
            // tracks to the old one.
            m.setCurrent.accept(new Playlist("screen", "Screen"));
            // When saving follows, all four status changes come before both broadcasts.
            // PLAYLIST_SAVED names the file from the EXPAND intent's FILENAME extra.
            assertEquals(name, "EXPANDING LSE, EXPANDED ---, SAVING -S-, SAVED ---, PLAYLIST_EXPANDED screen, PLAYLIST_SAVED e.playlist",
                    run(expand(m, true)));
            assertEquals(name, SCREEN_TRACKS, tracks(read("e.playlist")));
            // Deleted so that the next manager's no-file check at the start of this loop holds.
            app.deleteFile("e.playlist");
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.type.getSimpleName();
            m.setCurrent.accept(new Playlist("screen", "Screen"));
            // The FILENAME extra picks the file; reading it back below proves the current playlist
            // was written there.
            assertEquals(name, "SAVING -S-, SAVED ---, PLAYLIST_SAVED s.playlist", run(action(m, "SAVE").putExtra(m.extra + "FILENAME", "s.playlist")));
            assertEquals(name, "screen", read("s.playlist").id);
            // Without a FILENAME, the save fails with ERROR_SAVING, and the ERROR broadcast
            // carries no file name.
            assertEquals(name, "SAVING -S-, ERROR_SAVING ---, ERROR ERROR_SAVING", run(action(m, "SAVE")));
            m.setCurrent.accept(null);
            // With no current playlist, the save also fails. This time the ERROR broadcast does
            // carry the file name that was given.
            assertEquals(name, "SAVING -S-, ERROR_SAVING ---, ERROR ERROR_SAVING t.playlist", run(action(m, "SAVE").putExtra(m.extra + "FILENAME", "t.playlist")));
        }
    }

    /**
     * CANCEL acts in onStartCommand, as it arrives. A load it meets drops what it read; an expansion
     * it meets midway drops what it built; neither touches the current playlist or saves.
     */
    @Test
    public void cancelEndsTheLoadAndTheExpansionAndKeepsTheCurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.type.getSimpleName();
            // A freshly dated file, so the load itself would succeed and reach FRESH before the
            // cancel is noticed.
            save("c.playlist", new Playlist("saved", "Saved"), System.currentTimeMillis());
            Playlist before = new Playlist("before", "Before");
            m.setCurrent.accept(before);
            Intent cancel = action(m, "CANCEL");
            Intent load = m.loadIntent.apply(app, "c.playlist");
            ServiceController<? extends IntentService> loading = Robolectric.buildService(m.type, load).create();
            // The CANCEL is delivered to this instance before the load is handled. The expected
            // line shows the load still reading the file (FRESH) and only then ending in
            // CANCELLED_LOADING.
            loading.get().onStartCommand(cancel, 0, 2);
            // This overload of run handles the intent on the instance that already got the CANCEL.
            // A new service, as the other overload might build, would not know of it.
            assertEquals(name, "LOADING L--, FRESH ---, CANCELLED_LOADING ---, ERROR CANCELLED_LOADING c.playlist", run(loading.get(), load));
            assertSame(name, before, m.current.get());
            loading.destroy();

            ServiceController<? extends IntentService> expanding = Robolectric.buildService(m.type, expand(m, true)).create();
            // Must run after create() and before the expansion is handled, so that the cancel
            // lands while the resource arrays are being read.
            cancelWhileReadingTracks(expanding.get(), cancel);
            // The ERROR broadcast carries the id of the unchanged current playlist, "before". No
            // EXPANDED or SAVING status appears, and no file is written despite the save flag.
            assertEquals(name, "EXPANDING LSE, CANCELLED_EXPANDING ---, ERROR CANCELLED_EXPANDING before", run(expanding.get(), expand(m, true)));
            assertSame(name, before, m.current.get());
            assertFalse(name, app.getFileStreamPath("e.playlist").exists());
            expanding.destroy();

            // A CANCEL that this instance got before the EXPAND ends it at once.
            ServiceController<? extends IntentService> cancelled = Robolectric.buildService(m.type, cancel).create();
            // This instance was built with the CANCEL and received it before any EXPAND. The
            // expansion that follows must end at once with CANCELLED_EXPANDING.
            cancelled.get().onStartCommand(cancel, 0, 1);
            assertEquals(name, "EXPANDING LSE, CANCELLED_EXPANDING ---, ERROR CANCELLED_EXPANDING before", run(cancelled.get(), expand(m, true)));
            assertSame(name, before, m.current.get());
            cancelled.destroy();
        }
    }

    /** The preferences that these managers name are the ones that hold their status. */
    @Test
    public void thePreferencesNamesLeadToTheStatus() throws Exception {
        // Each pair holds a manager class and the name its own static getter returns for its
        // preferences.
        Object[][] named = {
            { Audio154691_PlaylistManager.class, Audio154691_PlaylistManager.getPreferencesName() },
            { Audio154703_PlaylistManager.class, Audio154703_PlaylistManager.getPrefsName() },
            { Audio154711_PlaylistManager.class, Audio154711_PlaylistManager.getPreferenceName() },
            { Audio154716_PlaylistManager.class, Audio154716_PlaylistManager.getPrefsName() },
            { Audio158744_PlaylistManager.class, Audio158744_PlaylistManager.getPrefsName() },
        };
        for (Object[] pair : named) {
            for (Manager m : MANAGERS) {
                // Finds the matching Manager entry so its action prefix can be used; a class
                // missing from MANAGERS would be skipped silently.
                if (m.type == pair[0]) {
                    // SAVE without a FILENAME always ends in ERROR_SAVING, as the save test shows.
                    // Reading "STATUS" from the named preferences checks that the getter's name
                    // points at the file the status is written to.
                    run(action(m, "SAVE"));
                    assertEquals(m.type.getSimpleName(), "ERROR_SAVING",
                            app.getSharedPreferences((String) pair[1], Context.MODE_PRIVATE).getString("STATUS", null));
                }
            }
        }
    }

    @Test
    public void expansionAppendsTheScreenTracksAfterTheCopiedOnes() throws Exception {
        for (Manager m : MANAGERS) {
            // Only these two managers are checked for the order of appended tracks.
            if (m.type != Audio154702_PlaylistManager.class && m.type != Audio154711_PlaylistManager.class) {
                continue;
            }
            Playlist playlist = new Playlist("screen", "Screen");
            // One existing track whose type is "ogg", so the expected output can tell copied
            // entries from the screen's "mp3" ones.
            playlist.files = new String[] { "old.mp3" };
            playlist.titles = new String[] { "Old" };
            playlist.descriptions = new String[] { "Old track" };
            playlist.trackTypes = new String[] { "ogg" };
            m.setCurrent.accept(playlist);
            run(expand(m, false));
            // Each of the four arrays must keep the old entry first and the screen entries after
            // it, in step. For example, the types read [ogg, mp3, mp3].
            assertEquals(m.type.getSimpleName(), "[old.mp3, audio154689_1.mp3, audio154689_2.mp3][Old, Trinca-ferro 1.1, Trinca-ferro 1.2]"
                    + "[Old track, Canto completo 1, primeira parte, Canto completo 1, segunda parte][ogg, mp3, mp3]", tracks(m.current.get()));
        }
    }

    /**
     * Returns only the events recorded before TestApp.deliver returns, joined with ", ". Anything
     * a manager sends later is missed.
     */
    private String run(Intent intent) throws Exception {
        events.clear();
        TestApp.deliver(intent);
        return String.join(", ", events);
    }

    /**
     * Like run(Intent), but the intent is handled by the given service instance, so any CANCEL it
     * received earlier through onStartCommand still counts.
     */
    private String run(IntentService service, Intent intent) throws Exception {
        events.clear();
        TestApp.handle(service, intent);
        return String.join(", ", events);
    }

    private Intent action(Manager m, String action) {
        // An explicit intent: the component is the manager class, the data URI is null, and the
        // action is the prefix + "action." + name.
        return new Intent(m.prefix + "action." + action, null, app, m.type);
    }

    private Intent maxAge(Manager m, String file, long maxAge) {
        // MAX_AGE_MILLISECS goes in as a long; leaving it out gives the "any age" behaviour of the
        // plain load intent.
        return m.loadIntent.apply(app, file).putExtra(m.extra + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND a screen sends on PLAYLIST_NOT_LOADED. */
    private Intent expand(Manager m, boolean save) {
        // Four resource ids for the screen's arrays, the save flag, and the FILENAME that is used
        // only when the flag is set.
        return action(m, "EXPAND").putExtra(m.extra + "FILES_RES_ID", R.array.audio154689_files)
                .putExtra(m.extra + "TITLES_RES_ID", R.array.audio154689_titles)
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.audio154689_descriptions)
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.audio154689_track_types)
                .putExtra(m.extra + "SAVE_AFTER_EXPANDING", save)
                .putExtra(m.extra + "FILENAME", "e.playlist");
    }

    private void save(String file, Playlist playlist, long lastModified) throws Exception {
        // Writes the playlist through the same loader the managers read with. The timestamp is set
        // afterwards, because writing the file resets it.
        new Playlist.PlaylistLoader(playlist).save(app, file);
        // setLastModified returns false when it cannot change the date. Asserting it keeps the age
        // tests from passing on a file dated now.
        assertTrue(app.getFileStreamPath(file).setLastModified(lastModified));
    }

    /**
     * The mirror of save: loads the file, then asks the loader for the playlist it built.
     */
    private Playlist read(String file) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        return loader.getPlaylist(app);
    }

    /**
     * Concatenates the four arrays' Arrays.toString forms, the same layout as SCREEN_TRACKS.
     */
    private static String tracks(Playlist p) {
        return Arrays.toString(p.files) + Arrays.toString(p.titles) + Arrays.toString(p.descriptions) + Arrays.toString(p.trackTypes);
    }

    /** The service gets CANCEL when it reads the screen's track arrays, in the middle of its expansion. */
    private static void cancelWhileReadingTracks(IntentService service, Intent cancel) throws Exception {
        // An IntentService is a ContextWrapper, and its resources come from the private mBase
        // context. Swapping that field is how the expansion gets to see the cancelling resources.
        Field baseField = ContextWrapper.class.getDeclaredField("mBase");
        baseField.setAccessible(true);
        Context base = (Context) baseField.get(service);
        Resources resources = base.getResources();
        // A Resources built from the same assets, metrics and configuration, whose getStringArray
        // first sends CANCEL to this same service and then returns the real array. Every array
        // read sends another CANCEL.
        Resources cancelling = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                service.onStartCommand(cancel, 0, 2);
                return resources.getStringArray(id);
            }
        };
        // The wrapper changes only getResources and passes every other call to the original base
        // context.
        baseField.set(service, new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return cancelling;
            }
        });
    }

    /**
     * Reads the private static readStatus by reflection; invoke takes a null target because the
     * method is static.
     */
    private static PlaylistStatus status154711(ContextWrapper context) {
        try {
            Method readStatus = Audio154711_PlaylistManager.class.getDeclaredMethod("readStatus", ContextWrapper.class);
            readStatus.setAccessible(true);
            return (PlaylistStatus) readStatus.invoke(null, context);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError, so the test fails instead of
            // logging a null status.
            throw new AssertionError(e);
        }
    }
}
