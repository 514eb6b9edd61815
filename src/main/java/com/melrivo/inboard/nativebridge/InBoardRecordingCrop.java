package com.melrivo.inboard.nativebridge;

import android.graphics.Rect;
import android.graphics.RectF;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.Arrays;

/**
 * A crop given in the page's CSS pixels (as a page measures an element), placed on the display
 * through the WebView's place on screen and scale. normalized is the crop as fractions of
 * displayBounds, which the recording service takes in its intent.
 */
final class InBoardRecordingCrop {
  final Rect displayBounds;
  final RectF normalized;
  private final int[] location;
  private final int width;
  private final int height;
  private final float scale;

  InBoardRecordingCrop(JSObject crop, WebView webView, Rect displayBounds) {
    this.displayBounds = new Rect(displayBounds);
    location = locationOf(webView);
    width = webView.getWidth();
    height = webView.getHeight();
    scale = scaleOf(webView);
    // opt gives NaN for a missing or non-numeric value, which the finiteness check refuses.
    double x = crop.optDouble("x"), y = crop.optDouble("y");
    double cssWidth = crop.optDouble("width"), cssHeight = crop.optDouble("height");
    double left = location[0] + x * scale, top = location[1] + y * scale;
    double right = left + cssWidth * scale, bottom = top + cssHeight * scale;
    if (!Double.isFinite(left) || !Double.isFinite(top) || !Double.isFinite(right) || !Double.isFinite(bottom)
        || cssWidth <= 0 || cssHeight <= 0 || displayBounds.isEmpty()
        || left < displayBounds.left || top < displayBounds.top
        || right > displayBounds.right || bottom > displayBounds.bottom) {
      throw new IllegalArgumentException("SCREEN_RECORDING_INVALID_CROP");
    }
    normalized = new RectF(
        (float) ((left - displayBounds.left) / displayBounds.width()),
        (float) ((top - displayBounds.top) / displayBounds.height()),
        (float) ((right - displayBounds.left) / displayBounds.width()),
        (float) ((bottom - displayBounds.top) / displayBounds.height()));
  }

  boolean matches(WebView webView) {
    return Arrays.equals(location, locationOf(webView)) && width == webView.getWidth()
        && height == webView.getHeight() && scale == scaleOf(webView);
  }

  private static int[] locationOf(WebView webView) {
    int[] location = new int[2];
    webView.getLocationOnScreen(location);
    return location;
  }

  // Device pixels per CSS pixel at the WebView's default zoom.
  private static float scaleOf(WebView webView) {
    return webView.getResources().getDisplayMetrics().density;
  }
}
