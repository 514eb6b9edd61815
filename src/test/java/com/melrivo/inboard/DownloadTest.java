/*
 * Exercises the InBoardDownload plug-in against the local https server. Each test starts from an
 * empty lessons directory that the page would have made. The tests cover streaming with progress
 * events, owner-only file permissions, refusal of existing destinations, bad paths, untrusted
 * hosts and wrong argument types, size and truncation limits, and cancelling both running and
 * not-yet-started downloads.
 */
package com.melrivo.inboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppHarness {
  /**
   * relativePath "inboard-v2-production/lessons/..." resolves into this directory, so the tests
   * read written files from here.
   */
  private File folder;

  @Before
  public void makeFolders() throws Exception {
    // The web page makes the directories before it downloads into them.
    folder = new File(activity.getFilesDir(), "EysisREPO/inboard-v2-production/lessons");
    assertTrue(folder.mkdirs());
    // The download hosts in the URLs reach this server through the build's hosts mapping.
    https();
  }

  /**
   * The options JSON is built by concatenation, so arguments must hold no quotes. The method
   * returns the callback id without waiting, so a test can await progress or cancel first.
   */
  private String download(String id, String url, String path, long maxBytes) throws Exception {
    return send("InBoardDownload", "download",
      "{\"id\":\"" + id + "\",\"url\":\"" + url + "\",\"relativePath\":\"" + path + "\",\"maxBytes\":" + maxBytes + "}");
  }

  /**
   * Expects a rejection and gives error.code from the settled message.
   */
  private String error(String callbackId) throws Exception {
    JSObject message = settled(callbackId);
    assertFalse(message.getBoolean("success"));
    return message.getJSONObject("error").getString("code");
  }

  @Test
  public void downloadWritesTheServedBytesWithProgress() throws Exception {
    // The bytes cycle through 0 to 255, so any misplaced chunk changes the compared file.
    byte[] body = new byte[200_000];
    for (int index = 0; index < body.length; index++) body[index] = (byte) index;
    https.enqueue(new MockResponse().setBody(new Buffer().write(body)));
    // Registering the listener first lets progress events reach the page.
    call("InBoardDownload", "addListener", "{\"eventName\":\"progress\"}");
    JSObject done = settled(download("a1", "https://assets-a.example/l/one.bin", "inboard-v2-production/lessons/one.bin", 1_000_000));
    assertEquals(200_000, done.getJSONObject("data").getLong("size"));
    JSObject first = event("InBoardDownload", "progress");
    assertEquals("a1", first.getString("id"));
    // The first report comes before any byte is written, with total taken from the 200_000-byte
    // length.
    assertEquals(0, first.getLong("received"));
    assertEquals(200_000, first.getLong("total"));
    // Progress is throttled, so reports between the first and the final one depend on timing.
    JSObject last;
    // event removes each message it matches, so this reads reports in arrival order until one
    // reaches the full size.
    do last = event("InBoardDownload", "progress"); while (last.getLong("received") < 200_000);
    assertEquals(200_000, last.getLong("received"));
    File file = new File(folder, "one.bin");
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    // The written file is readable and writable only by its owner.
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));

    https.enqueue(new MockResponse().setBody("again"));
    // A second download to a path that already exists fails with DESTINATION_EXISTS.
    assertEquals("DESTINATION_EXISTS", error(download("a2", "https://assets-a.example/l/one.bin", "inboard-v2-production/lessons/one.bin", 1_000_000)));
  }

  @Test
  public void pathsHostsAndSizesAreChecked() throws Exception {
    // Only the production root is accepted, and a ".." segment is refused.
    assertEquals("INVALID_PATH", error(download("b1", "https://assets-a.example/x", "inboard-v2-staging/lessons/x", 10)));
    assertEquals("INVALID_PATH", error(download("b2", "https://assets-a.example/x", "inboard-v2-production/../x", 10)));
    // appsite.example is accepted by InBoardHttp but is not a download host.
    assertEquals("UNTRUSTED_URL", error(download("b3", "https://appsite.example/x", "inboard-v2-production/lessons/x", 10)));
    // A string maxBytes is refused while the arguments are read, through the plain rejection path.
    assertEquals("INVALID_ARGUMENT", rejection("InBoardDownload", "download",
      "{\"id\":\"b4\",\"url\":\"https://assets-a.example/x\",\"relativePath\":\"inboard-v2-production/lessons/x\",\"maxBytes\":\"10\"}"));
    // None of the refused downloads reached the server.
    assertEquals(0, https.getRequestCount());

    // Over maxBytes with no declared length, and a body that ends before its Content-Length.
    https.enqueue(new MockResponse().setChunkedBody("12345678901", 4));
    // "12345678901" is 11 bytes in 4-byte chunks, one over maxBytes 10, so the limit trips while
    // reading.
    assertEquals("TOO_LARGE", error(download("b5", "https://assets-b.example/x", "inboard-v2-production/lessons/big", 10)));
    // The server sends 5 of the 10 declared bytes and then disconnects.
    https.enqueue(new MockResponse().setBody("12345").setHeader("Content-Length", "10").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
    assertEquals("TRUNCATED_RESPONSE", error(download("b6", "https://assets-b.example/x", "inboard-v2-production/lessons/short", 10)));
    // Neither failed download leaves a file behind.
    assertEquals(0, folder.list().length);
  }

  @Test
  public void cancelStopsARunningDownloadAndOneNotYetStarted() throws Exception {
    // 100_000 bytes at 1000 per second would take about 100 s, far past the 15 s wait, so the
    // download is still running when it is cancelled.
    https.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100_000])).throttleBody(1000, 1, java.util.concurrent.TimeUnit.SECONDS));
    call("InBoardDownload", "addListener", "{\"eventName\":\"progress\"}");
    String running = download("c1", "https://assets-a.example/slow", "inboard-v2-production/lessons/slow", 1_000_000);
    // Waiting for a progress event makes sure the transfer has begun before cancel is sent.
    event("InBoardDownload", "progress");
    assertEquals(true, call("InBoardDownload", "cancel", "{\"id\":\"c1\"}").get("canceled"));
    assertEquals("CANCELLED", error(running));
    assertEquals(0, folder.list().length);

    // A cancel for an id not yet started is remembered, and the next download with that id fails
    // at once.
    call("InBoardDownload", "cancel", "{\"id\":\"c2\"}");
    assertEquals("CANCELLED", error(download("c2", "https://assets-a.example/x", "inboard-v2-production/lessons/x", 10)));
    https.enqueue(new MockResponse().setBody("ok"));
    // The remembered cancel is used up by one download, so this retry succeeds with "ok", which is
    // 2 bytes.
    assertEquals(2, settled(download("c2", "https://assets-a.example/x", "inboard-v2-production/lessons/x", 10))
      .getJSONObject("data").getLong("size"));
  }
}
