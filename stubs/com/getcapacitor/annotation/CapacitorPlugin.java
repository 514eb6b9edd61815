// Stand-in for Capacitor's runtime (not served as a library here): names a plug-in and its permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name() default "";

  Permission[] permissions() default {};
}
