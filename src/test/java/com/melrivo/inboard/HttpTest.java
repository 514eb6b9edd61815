/*
 * Exercises InBoardHttp.request against the local https server. Requests to the app's own origin
 * pass methods, headers and bodies through and resolve with status, text, etag and retryAfter,
 * even for error statuses. Credentials to asset hosts, unlisted hosts or ports, forbidden headers,
 * methods or bodies, redirects, oversize bodies and malformed text are all rejected.
 */
package com.melrivo.inboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest extends AppHarness {
  @Test
  public void getAndPostToTheOwnOriginResolve() throws Exception {
    // The two responses are queued in order, one for the GET and one for the POST.
    https().enqueue(new MockResponse().setBody("hello").setHeader("ETag", "\"v1\"").setHeader("Retry-After", "5"));
    https.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
    // With no method given, the request is sent as GET.
    JSObject got = call("InBoardHttp", "request", "{\"url\":\"https://appsite.example/api/items\"}");
    assertEquals(true, got.get("ok"));
    assertEquals(200, got.getInt("status"));
    assertEquals("hello", got.getString("text"));
    assertEquals("\"v1\"", got.getString("etag"));
    assertEquals("5", got.getString("retryAfter"));
    assertEquals("GET /api/items HTTP/1.1", https.takeRequest().getRequestLine());

    // The lowercase "post" is sent as POST, and the Authorization header and body pass through to
    // the own origin.
    JSObject made = call("InBoardHttp", "request", "{\"url\":\"https://appsite.example/api/items\",\"method\":\"post\","
      + "\"headers\":{\"Authorization\":\"Bearer t\",\"Content-Type\":\"application/json\"},\"body\":\"{\\\"a\\\":1}\"}");
    assertEquals(201, made.getInt("status"));
    RecordedRequest posted = https.takeRequest();
    assertEquals("POST", posted.getMethod());
    assertEquals("Bearer t", posted.getHeader("Authorization"));
    assertEquals("{\"a\":1}", posted.getBody().readUtf8());
  }

  @Test
  public void assetHostsTakeNoCredentialsAndRefusedRequestsAreNotSent() throws Exception {
    https().enqueue(new MockResponse().setBody("asset"));
    assertEquals("asset", call("InBoardHttp", "request", "{\"url\":\"https://assets-a.example/x.json\"}").getString("text"));
    // X-Device-Token counts as a credential, which an asset host may not receive.
    assertEquals("CREDENTIAL_ORIGIN_MISMATCH", rejection("InBoardHttp", "request",
      "{\"url\":\"https://assets-a.example/x\",\"headers\":{\"X-Device-Token\":\"t\"}}"));
    // With panelOnly set, the asset host that passed above is refused.
    assertEquals("UNTRUSTED_URL", rejection("InBoardHttp", "request", "{\"url\":\"https://assets-a.example/x\",\"panelOnly\":true}"));
    assertEquals("UNTRUSTED_URL", rejection("InBoardHttp", "request", "{\"url\":\"https://unlisted.example/x\"}"));
    // A non-default port makes even the own host untrusted.
    assertEquals("UNTRUSTED_URL", rejection("InBoardHttp", "request", "{\"url\":\"https://appsite.example:8443/x\"}"));
    assertEquals("INVALID_HEADERS", rejection("InBoardHttp", "request", "{\"url\":\"https://appsite.example/x\",\"headers\":{\"Cookie\":\"a=b\"}}"));
    assertEquals("INVALID_METHOD", rejection("InBoardHttp", "request", "{\"url\":\"https://appsite.example/x\",\"method\":\"TRACE\"}"));
    // A body with no method, and so a GET, is refused.
    assertEquals("INVALID_BODY", rejection("InBoardHttp", "request", "{\"url\":\"https://appsite.example/x\",\"body\":\"b\"}"));
    // Only the first asset request reached the server; every refused call was stopped before
    // sending.
    assertEquals(1, https.getRequestCount());
  }

  @Test
  public void redirectsOversizeAndMalformedTextAreRejected() throws Exception {
    https().enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://appsite.example/y"));
    // A redirect is blocked even when it points to the same origin.
    assertEquals("REDIRECT_BLOCKED", rejection("InBoardHttp", "request", "{\"url\":\"https://appsite.example/x\"}"));
    // The body is 16 MiB plus one byte, sent in 1 MiB chunks with no declared length.
    Buffer large = new Buffer().write(new byte[16 * 1024 * 1024 + 1]);
    https.enqueue(new MockResponse().setChunkedBody(large, 1 << 20));
    assertEquals("RESPONSE_TOO_LARGE", rejection("InBoardHttp", "request", "{\"url\":\"https://appsite.example/x\"}"));
    // 0xc3 opens a two-byte UTF-8 sequence that never completes, so decoding the text fails and
    // the call rejects.
    https.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {'o', 'k', (byte) 0xc3})));
    assertEquals("HTTP_REQUEST_FAILED", rejection("InBoardHttp", "request", "{\"url\":\"https://appsite.example/x\"}"));
    https.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
    // A 404 still resolves, with ok false and the status kept.
    JSObject missing = call("InBoardHttp", "request", "{\"url\":\"https://appsite.example/x\"}");
    assertFalse(missing.getBoolean("ok"));
    assertEquals(404, missing.getInt("status"));
  }
}
