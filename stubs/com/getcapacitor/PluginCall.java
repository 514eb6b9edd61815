// Stand-in for Capacitor's runtime: one call from the web page, with its options, settled by
// resolve or reject and handed back to the page through the bridge.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
  private final Bridge bridge;
  private final String callbackId;
  private final String pluginId;
  private final String methodName;
  private final JSObject data;

  PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
    this.bridge = bridge;
    this.callbackId = callbackId;
    this.pluginId = pluginId;
    this.methodName = methodName;
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  /**
   * Only a value already stored as an Integer is returned here, so 2.0 or "2" gives defaultValue;
   * Capacitor's PluginCall reads through JSONObject.getInt, which turns such numbers and numeric
   * strings into ints.
   */
  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSObject getObject(String name) {
    return getObject(name, null);
  }

  public JSObject getObject(String name, JSObject defaultValue) {
    Object value = data.opt(name);
    return value instanceof JSONObject ? JSObject.of((JSONObject) value) : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    bridge.send(message().put("success", true).put("data", result));
  }

  public void reject(String message) {
    reject(message, null, null);
  }

  public void reject(String message, String code) {
    reject(message, code, null);
  }

  public void reject(String message, String code, JSObject errorData) {
    JSObject error = new JSObject().put("message", message);
    if (code != null) error.put("code", code);
    if (errorData != null) error.put("data", errorData);
    bridge.send(message().put("success", false).put("error", error));
  }

  private JSObject message() {
    return new JSObject()
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName);
  }
}
