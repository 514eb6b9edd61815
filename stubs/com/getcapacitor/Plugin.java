// Stand-in for Capacitor's runtime: the base of a plug-in. It reaches the activity through the
// bridge, sends events to the page's listeners, asks for permissions and starts activities for a
// result, and calls the plug-in's callback methods by name.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {
  private Bridge bridge;
  private final Set<String> listeners = new HashSet<>();
  private final Map<String, List<JSObject>> retained = new HashMap<>();
  private ActivityResultLauncher<String[]> permissionLauncher;
  private ActivityResultLauncher<Intent> activityLauncher;
  private PluginCall permissionCall;
  private String permissionCallback;
  private PluginCall activityCall;
  private String activityCallback;

  // Called by the bridge while the activity is created, before load().
  void attach(Bridge bridge) {
    this.bridge = bridge;
    permissionLauncher = bridge.getActivity().registerForActivityResult(
      new ActivityResultContracts.RequestMultiplePermissions(),
      result -> callback(permissionCallback, permissionCall, null));
    activityLauncher = bridge.getActivity().registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> callback(activityCallback, activityCall, result));
  }

  public void load() {}

  public Bridge getBridge() {
    return bridge;
  }

  public Context getContext() {
    return bridge.getContext();
  }

  public BridgeActivity getActivity() {
    return bridge.getActivity();
  }

  @PluginMethod
  public void addListener(PluginCall call) {
    String eventName = call.getString("eventName");
    List<JSObject> waiting;
    synchronized (this) {
      listeners.add(eventName);
      waiting = retained.remove(eventName);
    }
    call.resolve();
    if (waiting != null) for (JSObject data : waiting) notifyListeners(eventName, data);
  }

  @PluginMethod
  public void removeAllListeners(PluginCall call) {
    synchronized (this) {
      listeners.clear();
    }
    call.resolve();
  }

  protected void notifyListeners(String eventName, JSObject data) {
    notifyListeners(eventName, data, false);
  }

  // An event with no listener is dropped, unless retained: then it waits for the first listener.
  protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    synchronized (this) {
      if (!listeners.contains(eventName)) {
        if (retainUntilConsumed) retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        return;
      }
    }
    bridge.send(new JSObject()
      .put("pluginId", bridge.pluginId(this))
      .put("eventName", eventName)
      .put("data", data));
  }

  private String[] permissionStrings(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    throw new IllegalArgumentException("No permission alias " + alias);
  }

  /**
   * Any string not granted gives PROMPT, so this stub never gives DENIED; Capacitor's plug-in
   * reports DENIED for a permission the user has already refused.
   */
  public PermissionState getPermissionState(String alias) {
    for (String name : permissionStrings(alias)) {
      if (ContextCompat.checkSelfPermission(getContext(), name) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.PROMPT;
      }
    }
    return PermissionState.GRANTED;
  }

  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    permissionCall = call;
    permissionCallback = callbackName;
    permissionLauncher.launch(permissionStrings(alias));
  }

  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    activityCall = call;
    activityCallback = callbackName;
    activityLauncher.launch(intent);
  }

  // The named callback method is private in the plug-in: it takes the call, and the result for
  // an activity callback.
  private void callback(String name, PluginCall call, ActivityResult result) {
    try {
      for (Method method : getClass().getDeclaredMethods()) {
        if (!method.getName().equals(name)) continue;
        method.setAccessible(true);
        if (result == null) method.invoke(this, call);
        else method.invoke(this, call, result);
        return;
      }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  protected void handleOnResume() {}

  protected void handleOnPause() {}

  protected void handleOnStop() {}

  protected void handleOnDestroy() {}
}
