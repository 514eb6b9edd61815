/*
 * Runs at most three HTTP GET downloads at once, each on a fixed worker pool, writing the body
 * into a target file under a base directory and reporting progress, success or a failure code
 * through a per-download Callback. Callers pass arguments to download, which checks them against
 * InBoardDownloadPolicy, records the transfer in the shared active map and hands it to run on a
 * worker. cancel works both before and after a download starts. A cancel for an unknown id is
 * remembered for five minutes, so a later download with that id fails as CANCELLED. close stops
 * new downloads and cancels running ones.
 */
package com.melrivo.inboard.nativebridge;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class InBoardDownloadTransport {

    interface Callback {
        void progress(long received, long total);
        void success(long received);
        void failure(String code, int httpStatus, long received, long total);
    }

    /**
     * Per-download state. canceled is volatile because the worker reads it without a lock.
     * finished and cancelWaiters are guarded by the Transfer's own monitor, which lets cancel and
     * the end of run agree on who runs each waiter.
     */
    private static final class Transfer {
        final String id;
        final String relativePath;
        final long maxBytes;
        final Callback callback;
        final List<Runnable> cancelWaiters = new ArrayList<>();
        volatile boolean canceled;
        boolean finished;
        Call call;
        long received;
        Transfer(String id, String relativePath, long maxBytes, Callback callback) {
            this.id = id; this.relativePath = relativePath; this.maxBytes = maxBytes; this.callback = callback;
        }
    }

    private final File base;
    private final Call.Factory calls;
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Guarded by this; holds each download from acceptance until run has finished it.
     */
    private final Map<String, Transfer> active = new HashMap<>();
    /**
     * Ids cancelled while not active, with the time of the cancel. Insertion order lets cancel
     * evict the oldest entries first.
     */
    private final LinkedHashMap<String, Long> canceledBeforeStart = new LinkedHashMap<>();
    private boolean closed;

    InBoardDownloadTransport(File base) { this(base, secureClient()); }
    InBoardDownloadTransport(File base, Call.Factory calls) { this.base = base; this.calls = calls; }

    /**
     * The client sends no cookies, never authenticates, does not follow redirects or retry, and
     * has no cache. A 3xx response therefore reaches run as-is and is reported as
     * REDIRECT_BLOCKED.
     */
    private static OkHttpClient secureClient() {
        return new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(300, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Rejections made here are reported synchronously through callback with zero bytes received. A
     * RuntimeException from argument or URL validation becomes INVALID_ARGUMENT.
     */
    void download(String id, String value, String relativePath, double rawMaximum, Callback callback) {
        try {
            InBoardDownloadPolicy.arguments(id, relativePath, rawMaximum);
            String url = InBoardDownloadPolicy.url(value);
            Transfer transfer;
            synchronized (this) {
                expireCancellations();
                if (closed) throw new InBoardDownloadPolicy.Failure("UNAVAILABLE");
                // Consumes a cancel that arrived before this start. The download is refused and
                // the id is cleared for later calls.
                if (canceledBeforeStart.remove(id) != null) throw new InBoardDownloadPolicy.Failure("CANCELLED");
                // The limit of three matches the pool size, so an accepted transfer never waits in
                // the executor queue behind others. Two downloads may not share an id or a
                // relative path.
                if (active.size() >= 3 || active.containsKey(id))
                    throw new InBoardDownloadPolicy.Failure("BUSY");
                for (Transfer existing : active.values()) if (existing.relativePath.equals(relativePath))
                    throw new InBoardDownloadPolicy.Failure("BUSY");
                transfer = new Transfer(id, relativePath, (long) rawMaximum, callback);
                // Asking for identity encoding makes the byte count match Content-Length and the
                // size limit.
                transfer.call = calls.newCall(new Request.Builder().url(url).get().header("Accept-Encoding", "identity").build());
                active.put(id, transfer);
                workers.execute(() -> run(transfer));
            }
        } catch (InBoardDownloadPolicy.Failure failure) {
            callback.failure(failure.code, failure.httpStatus, 0, (long) rawMaximum);
        } catch (RuntimeException ignored) {
            callback.failure("INVALID_ARGUMENT", 0, 0, (long) rawMaximum);
        }
    }

    /**
     * onCancelled runs exactly once. It runs at once if no transfer is active or the transfer
     * already finished; otherwise it runs after the transfer's final callback.
     */
    void cancel(String id, Runnable onCancelled) {
        Transfer transfer;
        synchronized (this) {
            transfer = active.get(id);
            if (transfer == null) {
                expireCancellations();
                canceledBeforeStart.put(id, SystemClock.elapsedRealtime());
                while (canceledBeforeStart.size() > 64)
                    canceledBeforeStart.remove(canceledBeforeStart.keySet().iterator().next());
            }
        }
        // run sets finished under this same lock, so either the waiter is queued before run copies
        // the list, or finished is seen here.
        if (transfer != null) synchronized (transfer) {
            if (transfer.finished) { onCancelled.run(); return; }
            transfer.canceled = true;
            transfer.cancelWaiters.add(onCancelled);
            transfer.call.cancel();
        }
        if (transfer == null) onCancelled.run();
    }

    /**
     * workers.shutdown lets already-submitted tasks run. They see canceled and end with CANCELLED.
     */
    void close() {
        synchronized (this) {
            closed = true;
            for (Transfer transfer : active.values()) { transfer.canceled = true; transfer.call.cancel(); }
        }
        workers.shutdown();
    }

    private void expireCancellations() {
        // Entries older than 300000 ms, which is five minutes, are dropped.
        long cutoff = SystemClock.elapsedRealtime() - 300000L;
        Iterator<Map.Entry<String, Long>> iterator = canceledBeforeStart.entrySet().iterator();
        while (iterator.hasNext()) if (iterator.next().getValue() < cutoff) iterator.remove();
    }

    private void checkCanceled(Transfer transfer) throws InBoardDownloadPolicy.Failure {
        if (transfer.canceled) throw new InBoardDownloadPolicy.Failure("CANCELLED");
    }

    /**
     * Returns -1 when the header is absent. Non-digit values are invalid. A digit string too long
     * for a long fails parsing and is treated as TOO_LARGE, since it must exceed any maximum.
     */
    private long contentLength(Response response, long maximum) throws InBoardDownloadPolicy.Failure {
        long value = -1;
        for (String header : response.headers().values("Content-Length")) {
            if (!header.matches("[0-9]+")) throw new InBoardDownloadPolicy.Failure("INVALID_RESPONSE");
            long parsed;
            try { parsed = Long.parseLong(header); } catch (NumberFormatException exception) {
                throw new InBoardDownloadPolicy.Failure("TOO_LARGE");
            }
            if (parsed > maximum) throw new InBoardDownloadPolicy.Failure("TOO_LARGE");
            // Repeated Content-Length headers must agree.
            if (value >= 0 && value != parsed) throw new InBoardDownloadPolicy.Failure("INVALID_RESPONSE");
            value = parsed;
        }
        return value;
    }

    /**
     * Every outcome funnels into error and status. Cancellation is checked before and after each
     * blocking step so a cancel observed mid-transfer wins.
     */
    private void run(Transfer transfer) {
        String error = null;
        int status = 0;
        InBoardDownloadPolicy.Target target = null;
        try {
            checkCanceled(transfer);
            try (Response response = transfer.call.execute()) {
                checkCanceled(transfer);
                status = response.code();
                if (status >= 300 && status < 400) throw new InBoardDownloadPolicy.Failure("REDIRECT_BLOCKED", status);
                if (status != 200) throw new InBoardDownloadPolicy.Failure("HTTP_ERROR", status);
                String encoding = response.header("Content-Encoding");
                if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                    throw new InBoardDownloadPolicy.Failure("UNSUPPORTED_ENCODING");
                long expected = contentLength(response, transfer.maxBytes);
                ResponseBody body = response.body();
                if (body == null || body.contentLength() > transfer.maxBytes) {
                    if (body == null) throw new InBoardDownloadPolicy.Failure("EMPTY_RESPONSE");
                    throw new InBoardDownloadPolicy.Failure("TOO_LARGE");
                }
                // body.contentLength() is -1 when unknown. In that case expected stays -1 and the
                // final length check is skipped.
                if (expected == -1) expected = body.contentLength();
                target = InBoardDownloadPolicy.createTarget(base, transfer.relativePath);
                // A total of 0 signals an unknown size to the callback.
                transfer.callback.progress(0, Math.max(0, expected));
                byte[] buffer = new byte[65536];
                long lastProgress = SystemClock.elapsedRealtime();
                try (InputStream input = body.byteStream()) {
                    while (true) {
                        checkCanceled(transfer);
                        int read;
                        // OkHttp reports a body that ends before its Content-Length as a
                        // ProtocolException.
                        try { read = input.read(buffer, 0, (int) Math.min(buffer.length, transfer.maxBytes - transfer.received + 1)); }
                        catch (ProtocolException truncated) { throw new InBoardDownloadPolicy.Failure("TRUNCATED_RESPONSE"); }
                        if (read < 0) break;
                        checkCanceled(transfer);
                        if (read > transfer.maxBytes - transfer.received) throw new InBoardDownloadPolicy.Failure("TOO_LARGE");
                        target.output.write(buffer, 0, read);
                        transfer.received += read;
                        long now = SystemClock.elapsedRealtime();
                        // Progress is throttled to at most one report per 150 ms; the final report
                        // comes after the loop.
                        if (now - lastProgress >= 150L) {
                            transfer.callback.progress(transfer.received, Math.max(0, expected));
                            lastProgress = now;
                        }
                    }
                }
                checkCanceled(transfer);
                if (transfer.received == 0) throw new InBoardDownloadPolicy.Failure("EMPTY_RESPONSE");
                if (expected >= 0 && expected != transfer.received)
                    throw new InBoardDownloadPolicy.Failure("TRUNCATED_RESPONSE");
                transfer.callback.progress(transfer.received, Math.max(0, expected));
            }
        } catch (InBoardDownloadPolicy.Failure failure) { error = failure.code; if (failure.httpStatus != 0) status = failure.httpStatus; }
        catch (InterruptedIOException ignored) { error = "TIMEOUT"; }
        catch (IOException ignored) { error = "NETWORK_OR_IO_ERROR"; }
        catch (RuntimeException ignored) { error = "DOWNLOAD_FAILED"; }
        // Cancellation overrides any other result, including success.
        List<Runnable> waiters;
        synchronized (transfer) {
            if (transfer.canceled) error = "CANCELLED";
            // The target is told whether the download succeeded. If finishing it throws, the
            // result becomes IO_ERROR even after a good transfer.
            if (target != null) { try { target.finish(error == null); } catch (IOException ignored) { error = "IO_ERROR"; } }
            transfer.finished = true;
            waiters = new ArrayList<>(transfer.cancelWaiters);
        }
        // Removal happens only after finished is set, so a cancel in between still runs its waiter
        // immediately.
        synchronized (this) { active.remove(transfer.id); }
        // Callbacks run outside all locks. Waiters run even if the callback throws.
        try {
            if (error == null) transfer.callback.success(transfer.received);
            else transfer.callback.failure(error, status, transfer.received, transfer.maxBytes);
        } finally { for (Runnable waiter : waiters) waiter.run(); }
    }
}
