// Stands in for Capacitor's com.getcapacitor.JSArray: a JSON array passed to the web UI.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
