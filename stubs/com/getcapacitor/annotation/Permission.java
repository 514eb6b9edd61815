// Stand-in for Capacitor's runtime: an alias for a group of Android permission strings.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias() default "";

  String[] strings() default {};
}
