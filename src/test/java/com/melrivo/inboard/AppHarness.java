package com.melrivo.inboard;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Boots MainActivity as the app does and plays the web page's side of the bridge. */
public abstract class AppHarness {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected final List<JSObject> received = new ArrayList<>();
  private int callbacks;

  @Before
  public void boot() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    activity.getBridge().setPage(message -> {
      synchronized (received) {
        received.add(message);
      }
    });
  }

  @After
  public void end() throws Exception {
    controller.pause().stop().destroy();
    if (https != null) https.shutdown();
  }

  protected MockWebServer https;

  /**
   * An https server on 127.0.0.1:443 for the code's fixed host names, which the build's hosts file
   * maps to 127.0.0.1 and whose certificate the build's trust store holds (pom.xml).
   */
  protected MockWebServer https() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("target/tls/server.p12")) {
      store.load(input, "inboard".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "inboard".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    https = new MockWebServer();
    https.useHttps(tls.getSocketFactory(), false);
    https.start(InetAddress.getByName("127.0.0.1"), 443);
    return https;
  }

  protected String send(String pluginId, String methodName, String options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    activity.getBridge().call(callbackId, pluginId, methodName, new JSObject(options));
    return callbackId;
  }

  /** Runs the main looper in step with real time until a message matches, for up to 15 s. */
  protected JSObject await(Predicate<JSObject> match) throws Exception {
    return await(match, () -> null);
  }

  /** The same, running step (the system's side of the app) each time round. */
  protected JSObject await(Predicate<JSObject> match, Callable<?> step) throws Exception {
    long deadline = System.nanoTime() + 15_000_000_000L;
    while (System.nanoTime() < deadline) {
      step.call();
      synchronized (received) {
        for (JSObject message : received) {
          if (match.test(message)) {
            received.remove(message);
            return message;
          }
        }
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    throw new AssertionError("no such message; received " + received);
  }

  protected JSObject settled(String callbackId) throws Exception {
    return await(message -> callbackId.equals(message.getString("callbackId")));
  }

  /** Sends a call and gives its result data; fails if it was rejected. */
  protected JSObject call(String pluginId, String methodName, String options) throws Exception {
    JSObject message = settled(send(pluginId, methodName, options));
    JSONObject data = message.optJSONObject("data");
    assertNotNull("rejected: " + message, message.optBoolean("success") ? data : null);
    return new JSObject(data.toString());
  }

  /** Sends a call that must be rejected and gives its error code. */
  protected String rejection(String pluginId, String methodName, String options) throws Exception {
    JSObject message = settled(send(pluginId, methodName, options));
    if (message.optBoolean("success")) throw new AssertionError("resolved: " + message);
    JSONObject error = message.getJSONObject("error");
    return error.has("code") ? error.getString("code") : error.getString("message");
  }

  protected JSObject event(String pluginId, String eventName) throws Exception {
    JSObject message = await(m -> eventName.equals(m.getString("eventName")) && pluginId.equals(m.getString("pluginId")));
    return new JSObject(message.getJSONObject("data").toString());
  }
}
