/*
 * A started service that turns each intent into a Job keyed by its FROM_URI and runs the jobs in
 * order on one executor thread. jobs holds the queued and running jobs, which lets a CANCEL find
 * its job and a repeated URI be turned away. Each Job broadcasts DOWNLOADING, then PROGRESS as
 * bytes arrive, then one final result, and the service stops itself once jobs is empty. Requests
 * carry FROM_URI and TO_PATH, and may add ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL per request, one at a time on a worker thread, into TO_PATH. An intent with
 * the CANCEL action stops the request for FROM_URI, queued or running; the transfer goes to
 * TO_PATH.part and is renamed only when complete. Every request ends with
 * exactly one of DOWNLOADED, CANCELLED or ERROR; each broadcast carries the request's extras.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    /** PROGRESS is sent at most once per this many bytes, and at the end. */
    private static final long PROGRESS_STEP = 65536;

    /**
     * One thread, so downloads never overlap and they run in the order they arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by the main thread and emptied by the worker, hence a concurrent map.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
    /**
     * The newest start id. stopSelf with it does nothing if a later start has arrived, so a newer
     * request is not cut off.
     */
    private volatile int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL for a URI with no job changes nothing, apart from possibly stopping an idle
            // service.
            Job job = uri != null ? jobs.get(uri) : null;
            if (job != null) {
                job.cancel();
            }
            else if (jobs.isEmpty()) {
                // Nothing is in flight, so a service started only for this CANCEL stops here.
                stopSelf(startId);
            }
        }
        else {
            Job job = new Job(intent);
            // A request without FROM_URI is never tracked and always runs. A request whose URI is
            // already in jobs neither runs nor broadcasts anything.
            if (uri == null || jobs.putIfAbsent(uri, job) == null) {
                executor.execute(job);
            }
        }
        // If the process dies, the system does not restart the service for these intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued jobs still finish, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients work only through intents and broadcasts.
        return null;
    }

    private class Job implements Runnable {
        private final Intent request;
        /**
         * Written by cancel on the main thread and read by the worker, so it is volatile.
         */
        private volatile boolean cancelled;
        private HttpURLConnection connection;
        private File part;

        Job(Intent request) {
            this.request = request;
        }

        /** A queued job ends at its start, a running one after the chunk it is reading. */
        void cancel() {
            cancelled = true;
        }

        /** The partial file is gone and the job forgotten before the final result is sent. */
        @Override
        public void run() {
            String message;
            try {
                // A job cancelled while still queued never touches the network. transfer returns
                // null only on success.
                message = cancelled ? "cancelled" : transfer();
            }
            catch (Exception e) {
                // Any exception becomes the message, such as a timeout exception's toString.
                message = String.valueOf(e);
            }
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists, so this delete only ever
            // clears partial data.
            if (part != null) {
                part.delete();
            }
            String uri = request.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // The two-argument remove takes out this job only, never a newer one stored later
                // under the same URI.
                jobs.remove(uri, this);
            }
            // Success wins even if a cancel came after the last byte. Once cancelled, any other
            // message, including one from an exception, gives CANCELLED rather than ERROR.
            if (message == null) {
                send("DOWNLOADED", null);
            }
            else if (cancelled) {
                send("CANCELLED", null);
            }
            else {
                send("ERROR", message);
            }
            // Checked after this job's own removal, so the last job stops the service; lastStartId
            // keeps it alive for a newer start.
            if (jobs.isEmpty()) {
                stopSelf(lastStartId);
            }
        }

        /** Returns null once the whole file is at TO_PATH, else why it is not. */
        private String transfer() throws IOException {
            String uri = request.getStringExtra(EXTRA + "FROM_URI");
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            // Sent before connecting, so listeners see it even when the connection then fails.
            send("DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws, and the job ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only a 2xx status continues; a 404, for example, returns "HTTP 404 for" plus the URI
            // and becomes ERROR.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return "HTTP " + code + " for " + uri;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lower-cased:
            // "Audio/MPEG; charset=x" matches an "audio/mpeg" entry, and entries match only if
            // they are lower-case.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return "Unacceptable type " + type + " for " + uri;
            }
            // getContentLengthLong gives -1 when the length is unknown; the clamp to 0 makes both
            // PROGRESS and the length check treat 0 as unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            // Assigned before the stream opens, so run deletes the file on any failure from here
            // on.
            part = new File(toPath + ".part");
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is tested before each read, so no new read starts once a cancel is
                // seen.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // With full 8192-byte reads, a 200000-byte body reports at 65536, 131072 and
                    // 196608, and then at 200000 after the loop.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(done, total);
                    }
                }
            }
            // Returning here skips the rename, and run then deletes the part file.
            if (cancelled) {
                return "cancelled";
            }
            // Sends the final count unless the last report in the loop already had it.
            if (done != reported) {
                sendProgress(done, total);
            }
            // A connection closed early can read as the end of the body.
            if (total > 0 && done != total) {
                return "Got " + done + " of " + total + " bytes of " + uri;
            }
            // renameTo reports failure by returning false instead of throwing; the message then
            // becomes an ERROR.
            return part.renameTo(new File(toPath)) ? null : "Unable to write " + toPath;
        }

        private void sendProgress(long done, long total) {
            Intent intent = result("PROGRESS");
            intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
            // TOTAL_BYTES is 0 when the server sent no length.
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private void send(String result, String message) {
            Intent intent = result(result);
            if (message != null) {
                // Only ERROR carries ERROR_MESSAGE, because send is given a message only for it.
                intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private Intent result(String result) {
            Intent intent = new Intent(BROADCAST + result);
            // CATEGORY_DEFAULT is added so that receivers whose filters declare it match.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(request.getExtras());
            return intent;
        }
    }
}
