// Stand-in for Capacitor's runtime: holds the activity, its WebView and the plug-ins, dispatches
// the page's calls by plug-in and method name on a plug-in thread, and hands results and events
// to the page.
package com.getcapacitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Bridge {
  // What the web page receives: a call's result or rejection, or an event.
  public interface Page {
    void receive(JSObject message);
  }

  private final BridgeActivity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Set<String> pending = ConcurrentHashMap.newKeySet();
  private final HandlerThread thread = new HandlerThread("CapacitorPlugins");
  private final Handler handler;
  private volatile Page page = message -> {};

  Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    thread.start();
    handler = new Handler(thread.getLooper());
    for (Class<? extends Plugin> type : pluginClasses) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.attach(this);
        plugin.load();
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public BridgeActivity getActivity() {
    return activity;
  }

  public Context getContext() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  public void setPage(Page page) {
    this.page = page;
  }

  // Calls still waiting for their result.
  public Set<String> pendingCalls() {
    return pending;
  }

  // A call from the page; its result or rejection reaches the page with the same callbackId.
  public void call(String callbackId, String pluginId, String methodName, JSObject options) {
    pending.add(callbackId);
    PluginCall call = new PluginCall(this, callbackId, pluginId, methodName, options);
    Plugin plugin = plugins.get(pluginId);
    Method method = plugin == null ? null : pluginMethod(plugin, methodName);
    if (method == null) {
      call.reject((plugin == null ? "Plugin " + pluginId : "Method " + methodName) + " is not implemented",
        "UNIMPLEMENTED");
      return;
    }
    handler.post(() -> {
      try {
        method.invoke(plugin, call);
      } catch (ReflectiveOperationException error) {
        call.reject(String.valueOf(error.getCause()), "PLUGIN_ERROR");
      }
    });
  }

  private static Method pluginMethod(Plugin plugin, String name) {
    for (Method method : plugin.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)) return method;
    }
    return null;
  }

  String pluginId(Plugin plugin) {
    return plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
  }

  void send(JSObject message) {
    if (message.has("callbackId")) pending.remove(message.getString("callbackId"));
    page.receive(message);
  }

  void forEachPlugin(Consumer<Plugin> action) {
    for (Plugin plugin : plugins.values()) action.accept(plugin);
  }

  void destroy() {
    thread.quitSafely();
  }
}
