// Stand-in for Capacitor's runtime: a JSON object whose getters give null and whose puts chain.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  static JSObject of(JSONObject value) {
    try {
      return new JSObject(value.toString());
    } catch (JSONException error) {
      return null;
    }
  }

  @Override
  public String getString(String name) {
    // A value that is not a string, such as a number, gives null in this stub, unlike Capacitor,
    // which returns it as text.
    Object value = opt(name);
    return value instanceof String ? (String) value : null;
  }

  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, long value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, double value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return this;
  }
}
