package com.galberia.yeyochily;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the request's
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.galberia.yeyochily.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.galberia.yeyochily.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.galberia.yeyochily.extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * URLs whose download is cancelled: a cancel acts on the main thread, while the download runs
     * on the worker thread.
     */
    private final Set<String> cancelledUrls = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the cancel arrives, so the mark is seen at the running
        // download's next read rather than after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelledUrls.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it was meant for has ended or been stopped by now
            if (from != null) {
                // Clears a mark the download never consumed, so a later request for the same URL
                // is not cancelled at once.
                cancelledUrls.remove(from);
            }
            return;
        }
        File to = new File(intent.getStringExtra("com.galberia.yeyochily.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.galberia.yeyochily.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.galberia.yeyochily.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            // A missing or malformed FROM_URI throws MalformedURLException, an IOException, so it
            // ends as ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Thirty seconds to connect and between reads; a timeout ends as ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Returns before the output file is opened, so nothing is written to TO_PATH.
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Drops parameters: "text/html; charset=utf-8" becomes "text/html". No header gives
            // "", which matches only if "" is listed.
            type = type == null ? "" : type.split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, type);
                return;
            }
            broadcast(intent, "DOWNLOADING");
            // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long transferred = 0, lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel takes effect within one 8192-byte
                    // buffer; remove also consumes the mark.
                    if (cancelledUrls.remove(from)) {
                        // Closed before deleting the partial file; the second close by
                        // try-with-resources does nothing.
                        out.close();
                        to.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    transferred += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that at
                    // most one PROGRESS per 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("com.galberia.yeyochily.extra.PROGRESS_BYTES", transferred);
                        progress.putExtra("com.galberia.yeyochily.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            e.printStackTrace();
            // A failure mid-transfer leaves no partial file behind.
            to.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The broadcast of the outcome, with all the request's extras. */
    private Intent result(Intent request, String broadcast) {
        Intent intent = new Intent(BROADCAST_PREFIX + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra comes back, so receivers can match a broadcast to its request by
        // FROM_URI.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, broadcast));
    }

    private void broadcastError(Intent request, String reason) {
        Intent intent = result(request, "ERROR");
        intent.putExtra("com.galberia.yeyochily.extra.ERROR_MESSAGE",
                getString(R.string.download_error, reason));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
