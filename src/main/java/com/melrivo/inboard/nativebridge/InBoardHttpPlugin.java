/*
 * Performs HTTPS requests for the web layer through a locked-down OkHttp client and returns the
 * response text, status and a few headers. checkedRequest validates the URL, method, headers and
 * body against the environment read in load(), and request() then enqueues the result while an
 * atomic counter caps in-flight calls at six. A SendState tag on each request is shared with the
 * client's event listener, so a failure can be reported as unsent when header writing never began.
 * Outcomes reach JavaScript only as resolve or as reject with a fixed code string.
 */
package com.melrivo.inboard.nativebridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@CapacitorPlugin(name = "InBoardHttp")
public final class InBoardHttpPlugin extends Plugin {
  /**
   * 16 MiB, 16,777,216 bytes; it caps both the declared Content-Length and the bytes actually
   * read.
   */
  private static final int MAX_RESPONSE_BYTES = 16 * 1024 * 1024;
  /**
   * Incremented once per accepted request and decremented exactly once on each exit: onFailure,
   * the finally in onResponse, or enqueue throwing.
   */
  private final AtomicInteger active = new AtomicInteger();
  /**
   * No cookies, auth retries, redirects, connection retries or cache; callTimeout bounds the whole
   * call, body read included.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
      .cookieJar(CookieJar.NO_COOKIES)
      .authenticator(Authenticator.NONE)
      .proxyAuthenticator(Authenticator.NONE)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .cache(null)
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .writeTimeout(20, TimeUnit.SECONDS)
      .callTimeout(35, TimeUnit.SECONDS)
      // Records whether request headers were written, so unsent failures can be told apart.
      .eventListenerFactory(call -> {
        // checkedRequest always attaches a SendState, so the NONE branch covers only requests
        // built elsewhere.
        SendState state = call.request().tag(SendState.class);
        return state == null ? EventListener.NONE : new EventListener() {
          @Override
          public void requestHeadersStart(Call ignored) {
            // Set on an OkHttp thread and read in the callback, hence the volatile field.
            state.started = true;
          }
        };
      })
      .build();
  private InBoardEnvironment environment;

  @Override
  public void load() {
    // Any load failure leaves environment null, so every later request is rejected with
    // INVALID_ENVIRONMENT instead of the plugin failing to load.
    try {
      environment = InBoardEnvironment.load(getContext());
    } catch (Exception ignored) {
      environment = null;
    }
  }

  /**
   * Throws Failure with a specific code; any other exception, such as a malformed URI, becomes
   * INVALID_REQUEST in request().
   */
  private Request checkedRequest(PluginCall call) throws Exception {
    if (environment == null) throw new Failure("INVALID_ENVIRONMENT");
    String expectedHost;
    if (environment.namespace.equals("inboard-v2-production")) expectedHost = "appsite.example";
    else if (environment.namespace.equals("inboard-v2-staging")) expectedHost = "staging.appsite.example";
    else throw new Failure("INVALID_ENVIRONMENT");
    String rawUrl = call.getString("url");
    // The limit is in UTF-8 bytes, so non-ASCII characters count two to four each.
    if (rawUrl == null || rawUrl.getBytes(StandardCharsets.UTF_8).length > 16384) {
      throw new Failure("UNTRUSTED_URL");
    }
    URI url = new URI(rawUrl);
    String host = url.getHost();
    // getPort() is -1 when no port is written; only an explicit 443 is also allowed, so a URL with
    // port 8443 is rejected.
    if (!"https".equalsIgnoreCase(url.getScheme()) || host == null
        || url.getRawUserInfo() != null || url.getRawFragment() != null
        || (url.getPort() != -1 && url.getPort() != 443)) {
      throw new Failure("UNTRUSTED_URL");
    }
    host = host.toLowerCase(Locale.ROOT);
    boolean exactOrigin = host.equals(expectedHost);
    // A listed but non-exact host passes only when panelOnly is absent or false.
    if (!exactOrigin && (Boolean.TRUE.equals(call.getBoolean("panelOnly", false)) || !environment.hosts.contains(host))) {
      throw new Failure("UNTRUSTED_URL");
    }
    // Lowercase input is accepted, e.g. "post" becomes "POST".
    String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
    if (!Arrays.asList("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS").contains(method)) {
      throw new Failure("INVALID_METHOD");
    }
    Request.Builder request = new Request.Builder()
        .url(url.toASCIIString())
        .header("Cache-Control", "no-store")
        .tag(SendState.class, new SendState());
    JSObject headers = call.getObject("headers", new JSObject());
    // More than 64 header keys fails before any key is checked.
    if (headers.length() > 64) throw new Failure("INVALID_HEADERS");
    for (Iterator<String> keys = headers.keys(); keys.hasNext();) {
      String key = keys.next();
      String normalized = key.toLowerCase(Locale.ROOT);
      Object raw = headers.opt(key);
      // Keys must be HTTP token characters; numbers, booleans and other non-string values are
      // rejected.
      if (!key.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}") || !(raw instanceof String)) {
        throw new Failure("INVALID_HEADERS");
      }
      String value = (String) raw;
      // Rejects control characters including CR, LF and DEL, and headers the client or transport
      // sets itself.
      if (value.getBytes(StandardCharsets.UTF_8).length > 8192 || value.chars().anyMatch(ch -> ch < 32 || ch == 127)
          || Arrays.asList("cookie", "cookie2", "host", "x-board-key", "connection", "content-length", "transfer-encoding",
              "proxy-authorization", "proxy-connection").contains(normalized)) {
        throw new Failure("INVALID_HEADERS");
      }
      // Credential headers go only to the exact expected host, even when another host is on the
      // allow list.
      boolean credential = normalized.equals("authorization") || normalized.equals("x-device-token") || normalized.startsWith("x-basic-");
      if (credential && !exactOrigin) throw new Failure("CREDENTIAL_ORIGIN_MISMATCH");
      // header() replaces any existing value with a case-insensitive match, so "Accept" and
      // "accept" keep only the later one.
      request.header(key, value);
    }
    String body = call.getString("body");
    byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    // The cap is 2 MiB, 2,097,152 bytes; GET and HEAD may not carry a body at all.
    if (payload.length > 2 * 1024 * 1024 || (body != null && (method.equals("GET") || method.equals("HEAD")))) {
      throw new Failure("INVALID_BODY");
    }
    // OkHttp needs a body for POST, PUT and PATCH, so an empty one is supplied; the null media
    // type adds no Content-Type.
    RequestBody requestBody = body != null || Arrays.asList("POST", "PUT", "PATCH").contains(method)
        ? RequestBody.create(payload, null) : null;
    return request.method(method, requestBody).build();
  }

  @PluginMethod
  public void request(PluginCall call) {
    Request request;
    try {
      request = checkedRequest(call);
    } catch (Failure error) {
      call.reject(error.code, error.code);
      return;
    } catch (Exception ignored) {
      call.reject("INVALID_REQUEST", "INVALID_REQUEST");
      return;
    }
    // A seventh concurrent call undoes its own increment and is rejected at once.
    if (active.incrementAndGet() > 6) {
      active.decrementAndGet();
      call.reject("HTTP_BUSY", "HTTP_BUSY");
      return;
    }
    try {
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call ignored, IOException error) {
          active.decrementAndGet();
          SendState state = request.tag(SendState.class);
          // HTTP_NOT_SENT means header writing never started, e.g. a connect failure; otherwise
          // the server may have received the request.
          String code = state != null && !state.started ? "HTTP_NOT_SENT" : "HTTP_REQUEST_FAILED";
          call.reject(code, code);
        }

        @Override
        public void onResponse(Call ignored, Response response) {
          // The body is closed on every path, including each thrown Failure.
          try (ResponseBody body = response.body()) {
            // Redirects are never followed, so a 3xx redirect status is rejected rather than
            // returned.
            if (response.isRedirect()) throw new Failure("REDIRECT_BLOCKED");
            if (!response.request().url().equals(request.url())) throw new Failure("INVALID_RESPONSE");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A 304 carries no body, so its text stays empty.
            if (response.code() != 304) {
              // An unknown length (-1) passes here and is limited by the read loop.
              if (body == null || body.contentLength() > MAX_RESPONSE_BYTES) throw new Failure("INVALID_RESPONSE");
              try (InputStream input = body.byteStream()) {
                byte[] buffer = new byte[8192];
                for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                  // Written as a subtraction to avoid int overflow: with 16,777,000 bytes read, an
                  // 8192-byte chunk exceeds the remaining 216.
                  if (n > MAX_RESPONSE_BYTES - output.size()) {
                    throw new Failure("RESPONSE_TOO_LARGE");
                  }
                  output.write(buffer, 0, n);
                }
              }
            }
            // Invalid UTF-8 throws CharacterCodingException, which ends as HTTP_REQUEST_FAILED.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            CharBuffer decoded = decoder.decode(ByteBuffer.wrap(output.toByteArray()));
            JSObject result = new JSObject()
                .put("ok", response.isSuccessful())
                .put("status", response.code())
                .put("text", decoded.toString());
            String retryAfter = response.header("Retry-After");
            // Retry-After is passed on only if non-empty, at most 256 chars and free of control
            // characters; otherwise the key is omitted.
            if (retryAfter != null && !retryAfter.isEmpty() && retryAfter.length() <= 256
                && retryAfter.chars().noneMatch(ch -> ch < 32 || ch == 127)) {
              result.put("retryAfter", retryAfter);
            }
            String etag = response.header("ETag");
            if (etag != null && !etag.isEmpty() && etag.getBytes(StandardCharsets.UTF_8).length <= 1024
                && etag.chars().noneMatch(ch -> ch < 32 || ch == 127 || ch > 255)) {
              result.put("etag", etag);
            }
            call.resolve(result);
          } catch (Failure error) {
            call.reject(error.code, error.code);
          } catch (Exception e) {
            call.reject("HTTP_REQUEST_FAILED", "HTTP_REQUEST_FAILED");
          } finally {
            active.decrementAndGet();
          }
        }
      });
    } catch (RuntimeException ignored) {
      // No callback will run when enqueue throws, so the slot is released here.
      active.decrementAndGet();
      call.reject("HTTP_REQUEST_FAILED", "HTTP_REQUEST_FAILED");
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Cancelled calls reach onFailure, which rejects their pending calls and releases their slots.
    client.dispatcher().executorService().execute(() -> {
      client.dispatcher().cancelAll();
      client.connectionPool().evictAll();
    });
  }

  /**
   * One per request, shared between the event listener and the callback through the request tag.
   */
  private static final class SendState {
    volatile boolean started;
  }

  /**
   * Being an IOException lets it be thrown from checkedRequest and from I/O code in onResponse;
   * its code serves as both reject code and message.
   */
  private static final class Failure extends IOException {
    final String code;

    Failure(String code) {
      super(code);
      this.code = code;
    }
  }
}
