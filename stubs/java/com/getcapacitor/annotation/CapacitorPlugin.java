// Stands in for Capacitor's com.getcapacitor.annotation.CapacitorPlugin: names a plugin for the bridge.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();
}
