/*
 * Drives AudioCacheService the way a client does, and runs the worker services it starts the way
 * the system would. setUp starts a loopback HttpServer with one route per outcome: a good file, an
 * HTML page, a slow stream, a cut body and a 404. It then records every cache broadcast in order
 * and binds a fresh service. send() delivers action intents, and runWorkers() drains the
 * started-service queue. It keeps one FileDownloader instance whose jobs run on their own thread,
 * so tests use TestApp.waitFor before asserting. Several tests clear the static cache map with
 * putCacheMap(name, null) so that the next read has to come from the saved file.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService as a caller uses it (bound through ServiceBinder, or sent intents), with
 * the worker services it starts run as the system would, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the service's action, broadcast and extra names. The tests build
     * every name from it by concatenation.
     */
    private static final String P = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.";
    private static final String EXTRA = P + "extra.";
    /**
     * Body of /ok.mp3. The static block fills it with the repeating (byte)(i * 31) pattern, so
     * assertArrayEquals catches missing or shifted bytes as well as wrong length.
     */
    private static final byte[] AUDIO = new byte[200000];
    /**
     * Content-Length that /slow.mp3 declares. The progress notification's maximum must equal it,
     * although the body never reaches it.
     */
    private static final int SLOW_SIZE = 1000000;

    static {
        // The cast keeps only the low 8 bits. For example, i = 9 gives 279, which is stored as 23.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the /slow.mp3 handler in its write loop until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests for /ok.mp3. A count of 1 or 0 proves that a cached or cancelled download
     * never reached the network.
     */
    private final AtomicInteger okRequests = new AtomicInteger();
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private ExecutorService serverThreads;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * Start ids are shared by the cache service and the downloader, and each startCommand takes
     * the next one.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points downloaded files into the per-test temporary folder. tearDown resets it to null.
        AudioCacheMap.directory = tmp.getRoot().getPath() + "/audio";
        serverThreads = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/ok.mp3")) {
                okRequests.incrementAndGet();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            else if (path.equals("/page")) {
                // Answers 200 with an HTML content type, which the download must treat as an
                // error, not as audio.
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<html>".getBytes());
            }
            else if (path.equals("/slow.mp3")) {
                // 64 KiB, then 1 KiB every 20 ms until the client goes or the test ends.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length is far beyond the 64 KiB plus the 1 KiB chunks, so the
                // transfer stays in progress until the client cancels or the latch is released.
                exchange.sendResponseHeaders(200, SLOW_SIZE);
                exchange.getResponseBody().write(new byte[65536]);
                try {
                    do {
                        exchange.getResponseBody().write(new byte[1024]);
                        exchange.getResponseBody().flush();
                    } while (!release.await(20, TimeUnit.MILLISECONDS));
                }
                catch (InterruptedException e) {
                    // shutdownNow in tearDown interrupts the handler thread. Restoring the flag
                    // lets the exchange close normally.
                    Thread.currentThread().interrupt();
                }
            }
            else if (path.equals("/cut.mp3")) {
                // Declares 1000 bytes but sends only 10, giving a body that is cut short.
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(new byte[10]);
            }
            else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Every route ends here, so the client sees the end of the response or the truncation.
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The receiver listens for every broadcast action the cache sends, and the broadcasts list
        // keeps their order of arrival.
        for (String action : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED" }) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        startCache();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets the slow handler leave its loop before the server stops
        // and the pool is interrupted.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
        // Only tests that ran FileDownloader have a controller to destroy.
        if (downloader != null) {
            downloader.destroy();
        }
        AudioCacheMap.directory = null;
    }

    /** A new service instance, bound as a client binds it. */
    @SuppressWarnings("unchecked")
    private void startCache() {
        // The service is created but not started. Its onBind returns a ServiceBinder, whose
        // getService gives the same instance a bound client would use.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        // An explicit intent to AudioCacheService, with the action and extra names built from the
        // package prefix.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(EXTRA + extra, value);
        }
        // Each command gets a fresh start id. TestApp.idle then runs whatever the command posted.
        controller.withIntent(intent).startCommand(0, ++startId);
        TestApp.idle();
    }

    /**
     * Runs the services the app started: the IntentServices to the end, FileDownloader in its one
     * instance, where its jobs go on on their own thread.
     */
    private void runWorkers() throws Exception {
        Intent intent;
        // The loop runs until the queue is empty, including services that a worker starts while
        // the loop runs. A saver started by a finished load, for example, is run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // FileDownloader must stay one instance, so a later cancel reaches the job already
            // running on its thread. Every other service is handed to TestApp.deliver.
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            }
            else {
                TestApp.deliver(intent);
            }
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = received(action);
        // Returns null when nothing with that action arrived, which lets waitFor poll for a
        // broadcast.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private CacheItem.Status status(String url) {
        return cache.getCacheItem(url).status;
    }

    /** Downloads /ok.mp3 under the cache file name through a DOWNLOAD intent and returns its URL. */
    private String downloaded(String cacheFile) throws Exception {
        // Choosing the file can start a loader or saver. Running them first keeps their broadcasts
        // and map changes from racing the download.
        cache.setCurrentFile(cacheFile);
        runWorkers();
        String url = url("/ok.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // The first run starts the downloader job. The wait covers its own thread, and the last
        // run handles services started when it finished.
        runWorkers();
        TestApp.waitFor(() -> last("DOWNLOADED") != null);
        runWorkers();
        return url;
    }

    @Test
    public void downloadLandsAtItsPathInTheForegroundAndIsSaved() throws Exception {
        String url = downloaded("dl.cache");
        String path = cache.getPath(url);
        assertTrue(path.startsWith(AudioCacheMap.directory + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(path, last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, status(url));
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reaching no active download saved the map.
        assertEquals("dl.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.load(app, "dl.cache").isDownloaded(url));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        String url = downloaded("again.cache");
        // The second request for a downloaded URL only broadcasts ALREADY_IN_CACHE and resets the
        // status to READY. It starts no worker, and the request count stays at 1.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(cache.getPath(url), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, status(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, okRequests.get());
    }

    @Test
    public void htmlAnswerMissingPageClosedPortAndCutBodyEndInError() throws Exception {
        int closedPort;
        // Opening and closing a socket leaves a loopback port that nobody listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        cache.setCurrentFile("err.cache");
        runWorkers();
        // Four ways to fail: an HTML answer, a 404, a refused connection and a body cut short.
        String[] urls = { url("/page"), url("/missing"), "http://127.0.0.1:" + closedPort + "/a.mp3", url("/cut.mp3") };
        for (int i = 0; i < urls.length; i++) {
            String url = urls[i];
            send("DOWNLOAD", "FROM_URI", url);
            runWorkers();
            TestApp.waitFor(() -> status(url) == CacheItem.Status.ERROR);
            assertFalse(cache.isInCache(url));
            // A failed download leaves no file at its path.
            assertFalse(new File(cache.getPath(url)).exists());
            // The downloader's error arrives with the key as FILE, after the error of the first load.
            assertEquals(i + 2, received("ERROR").size());
            assertFalse(last("ERROR").getStringExtra(EXTRA + "FILE").isEmpty());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
        // After all four failures, the download directory holds nothing.
        assertEquals(0, new File(AudioCacheMap.directory).list().length);
    }

    @Test
    public void errorAfterASwitchOfFileStillEndsThePendingDownload() throws Exception {
        cache.setCurrentFile("was.cache");
        runWorkers();
        String url = url("/missing");
        send("DOWNLOAD", "FROM_URI", url);
        // The current file changes after the download is queued but before its worker runs. The
        // download must still be dropped from pending, and the foreground must end.
        cache.setCurrentFile("now.cache");
        runWorkers();
        TestApp.waitFor(() -> shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isPending(url));
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        cache.setCurrentFile("cancel.cache");
        runWorkers();
        String slow = url("/slow.mp3");
        String queued = url("/ok.mp3");
        // The single downloader instance works on the slow file first, so the second URL waits as
        // QUEUED.
        send("DOWNLOAD", "FROM_URI", slow);
        send("DOWNLOAD", "FROM_URI", queued);
        runWorkers();
        // Progress shows while the transfer runs.
        NotificationManager notifications = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
        // The poll waits until the notification reports progress above zero, which shows the
        // transfer is underway.
        TestApp.waitFor(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(SLOW_SIZE, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.QUEUED, status(queued));
        // The queued download is cancelled before the running one. A request count of 0 shows it
        // never started.
        cache.cancelDownload(queued);
        cache.cancelDownload(slow);
        runWorkers();
        TestApp.waitFor(() -> status(slow) == CacheItem.Status.CANCELLED && status(queued) == CacheItem.Status.CANCELLED);
        assertEquals(0, okRequests.get());
        assertFalse(cache.isInCache(slow));
        // The partly written slow file is removed as well.
        assertEquals(0, new File(AudioCacheMap.directory).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = downloaded("del.cache");
        String path = cache.getPath(url);
        // DELETE removes the file and broadcasts its URL and path. The entry stays in the map with
        // status READY but is no longer in the cache.
        send("DELETE", "FROM_URI", url);
        TestApp.waitFor(() -> last("DELETED") != null);
        assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
        assertEquals(CacheItem.Status.READY, status(url));
    }

    @Test
    public void saveCacheThenLoadCacheRoundTripsTheMap() throws Exception {
        cache.setCurrentFile("round.cache");
        runWorkers();
        // One downloaded entry and one queued entry are in the map when SAVE_CACHE is sent.
        cache.setDownloaded("http://h/k.mp3", true);
        cache.updateStatus("http://h/k.mp3", CacheItem.Status.DOWNLOADED);
        cache.updateStatus("http://h/q.mp3", CacheItem.Status.QUEUED);
        send("SAVE_CACHE", null, null);
        Thread.sleep(2);
        // late.mp3 changes after the save is requested but before its worker runs.
        cache.updateStatus("http://h/late.mp3", CacheItem.Status.ERROR);
        runWorkers();
        assertEquals("round.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: nothing in memory. The loaded map is picked up when the file is chosen.
        // The change made while the save ran is saved again as the service stops.
        controller.destroy();
        // Destroying the service starts an AudioCacheSaver, shown here before runWorkers runs it.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runWorkers();
        // The static map for the file is cleared, so LOAD_CACHE can only read what was saved.
        AudioCacheService.putCacheMap("round.cache", null);
        startCache();
        send("LOAD_CACHE", "FILENAME", "round.cache");
        runWorkers();
        cache.setCurrentFile("round.cache");
        // The map is already loaded, so choosing the file starts no worker.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(cache.isInCache("http://h/k.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, status("http://h/k.mp3"));
        // No transfer outlives the process that saved it.
        assertTrue(cache.hasEntry("http://h/q.mp3"));
        assertEquals(CacheItem.Status.READY, status("http://h/q.mp3"));
    }

    @Test
    public void switchingFilesSavesTheOldMapAndLoadsTheNew() throws Exception {
        // What was gathered before the first file is chosen joins that file.
        cache.setDownloaded("http://h/pre.mp3", true);
        // Choosing b.cache first, with no file chosen before, puts pre.mp3 into b's map.
        cache.setCurrentFile("b.cache");
        runWorkers();
        assertTrue(cache.isInCache("http://h/pre.mp3"));
        cache.setDownloaded("http://h/b.mp3", true);
        // Switching to a.cache saves b's map. Clearing b from memory afterwards forces the switch
        // back to reload b from its file.
        cache.setCurrentFile("a.cache");
        runWorkers();
        AudioCacheService.putCacheMap("b.cache", null);
        cache.setDownloaded("http://h/a.mp3", true);

        cache.setCurrentFile("b.cache");
        runWorkers();
        // The switch back saves a and loads b. a.mp3 reaches a's file and does not appear in b's
        // map.
        assertEquals("a.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.load(app, "a.cache").isDownloaded("http://h/a.mp3"));
        assertTrue(cache.isInCache("http://h/b.mp3"));
        assertFalse(cache.hasEntry("http://h/a.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesInASavedFileWithTheNewerEntriesWinning() throws Exception {
        // both.mp3 is downloaded in old.cache, then set to ERROR later in new.cache. In the merge,
        // the later ERROR wins over the saved download, while old.mp3 and new.mp3 both come
        // through.
        cache.setCurrentFile("old.cache");
        runWorkers();
        cache.setDownloaded("http://h/old.mp3", true);
        cache.setDownloaded("http://h/both.mp3", true);
        cache.setCurrentFile("new.cache");
        runWorkers();
        cache.updateStatus("http://h/both.mp3", CacheItem.Status.ERROR);
        cache.setDownloaded("http://h/new.mp3", true);

        cache.mergeAndDelete("old.cache");
        runWorkers();
        assertEquals("old.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isInCache("http://h/old.mp3"));
        assertTrue(cache.isInCache("http://h/new.mp3"));
        assertFalse(cache.isInCache("http://h/both.mp3"));
        assertEquals(CacheItem.Status.ERROR, status("http://h/both.mp3"));
        // After the merge, old's map is gone from memory, the notfound preference for it is true,
        // and its file is deleted.
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
        TestApp.waitFor(() -> !app.getFileStreamPath("old.cache").exists());
        // A second merge of the same name starts no worker.
        cache.mergeAndDelete("old.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadTaggedWithAnotherFileIsRecordedThereByTheUpdater() throws Exception {
        cache.setCurrentFile("first.cache");
        runWorkers();
        String url = url("/ok.mp3");
        // The autoplay PendingIntent broadcasts "test.PLAY", and the test looks for it among the
        // sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        controller.withIntent(download).startCommand(0, ++startId);
        // Taking the downloader intent off the queue keeps runWorkers from running it until the
        // file has been switched.
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
        String path = fetch.getStringExtra(EXTRA + "TO_PATH");
        // The download was tagged with first.cache, but second.cache is current when it finishes.
        cache.setCurrentFile("second.cache");
        runWorkers();

        downloader = Robolectric.buildService(FileDownloader.class, fetch).create();
        downloader.startCommand(0, ++startId);
        // The downloader works on its own thread, so the wait polls for the updater it starts.
        // peek leaves that intent in the queue for runWorkers.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent update = shadowOf(app).peekNextStartedService();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        runWorkers();
        assertEquals(1, received("DOWNLOADED").size());
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.PLAY".equals(sent.getAction())));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The current map, second.cache, never gets the entry. The one STATUS_CHANGE for the URL
        // is the one from before the switch.
        assertFalse(cache.hasEntry(url));
        // The updater's change to the other map is no status change of the current one.
        long changes = received("STATUS_CHANGE").stream().filter(sent -> url.equals(sent.getStringExtra(EXTRA + "FILE"))).count();
        assertEquals(1, changes);

        // Reloading first.cache from its file shows that the updater recorded the download there,
        // with the same path.
        AudioCacheService.putCacheMap("first.cache", null);
        cache.setCurrentFile("first.cache");
        runWorkers();
        assertTrue(cache.isInCache(url));
        assertEquals(path, cache.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, status(url));
    }

    @Test
    public void loaderAnswersAMissingOrCorruptFileSoTheServiceCanTellThem() throws Exception {
        cache.setCurrentFile("current.cache");
        runWorkers();
        // Merging a file that does not exist sets its notfound preference and sends one ERROR.
        cache.mergeAndDelete("gone.cache");
        runWorkers();
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.cache", false));
        assertEquals(1, received("ERROR").size());

        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.cache"))) {
            // A JSON fragment that is cut off mid-object, so loading bad.cache fails.
            out.write("{\"items\":[{".getBytes());
        }
        cache.setCurrentFile("bad.cache");
        runWorkers();
        // Choosing the corrupt file sends a second ERROR with an empty FILE extra, and no LOADED.
        assertEquals(2, received("ERROR").size());
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(last("LOADED"));
    }

    @Test
    public void saverAndUpdaterEnterTheForegroundWithTheirOwnNotification() throws Exception {
        for (Class<? extends Service> type : new Class[] { AudioCacheSaver.class, AudioCacheUpdater.class }) {
            // Each worker gets the extras either one might read, all naming files and keys that do
            // not exist.
            Intent intent = new Intent(app, type).putExtra(EXTRA + "FILENAME", "none.cache").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "none.cache")
                    .putExtra(EXTRA + "KEY", "http://h/x.mp3").putExtra(EXTRA + "PATH", "/x.mp3");
            // Each worker must enter the foreground at start, with a non-zero notification id
            // distinct from the download notification's.
            ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            int id = shadowOf(worker.get()).getLastForegroundNotificationId();
            assertNotEquals(0, id);
            assertNotEquals(R.id.audio_download_notification, id);
            worker.destroy();
        }
    }
}
