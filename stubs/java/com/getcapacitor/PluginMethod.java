// Stands in for Capacitor's com.getcapacitor.PluginMethod: marks a plugin method the web UI may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
