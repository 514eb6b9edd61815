// Stand-in for Capacitor's runtime: the state of a permission alias.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED,
  PROMPT
}
