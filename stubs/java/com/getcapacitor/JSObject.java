// Stands in for Capacitor's com.getcapacitor.JSObject: a JSON object passed between the web UI and
// plugins, with a fluent put and a getString that gives null for a missing key.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public String getString(String key) {
    try {
      return super.getString(key);
    } catch (JSONException e) {
      return null;
    }
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, double value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // As Capacitor's JSObject: a value JSON cannot hold (NaN, infinity) is left out.
    }
    return this;
  }
}
