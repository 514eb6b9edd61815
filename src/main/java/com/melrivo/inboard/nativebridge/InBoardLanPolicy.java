/*
 * Holds static limits and checks for the LAN bridge: size and connection caps, private address
 * tests, validation of client WebSocket URLs and HTTP origins, mapping of request paths to bundled
 * assets with their content types, UTF-8 byte counts and allowed close codes. The validators
 * either return false or throw IllegalArgumentException on rejected input.
 */
package com.melrivo.inboard.nativebridge;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

final class InBoardLanPolicy {
  static final int HEADER_BYTES = 8192;
  /**
   * Byte caps: 256 KiB per message, 1 MiB queued per peer and 16 MiB queued over all peers;
   * CONNECTIONS caps live peers.
   */
  static final int MESSAGE_BYTES = 262144;
  static final int PEER_BYTES = 1048576;
  static final int TOTAL_BYTES = 16777216;
  static final int CONNECTIONS = 128;

  private InBoardLanPolicy() {}

  static String remoteAddress(InetAddress address) {
    byte[] bytes = address.getAddress();
    if (bytes.length == 16) {
      boolean mapped = true;
      for (int index = 0; index < 10; index++) mapped = mapped && bytes[index] == 0;
      if (mapped && bytes[10] == (byte) 0xff && bytes[11] == (byte) 0xff) {
        return (
          (bytes[12] & 0xff) +
          "." +
          (bytes[13] & 0xff) +
          "." +
          (bytes[14] & 0xff) +
          "." +
          (bytes[15] & 0xff)
        );
      }
    }
    try {
      return InetAddress.getByAddress(bytes).getHostAddress();
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * Accepts only literal addresses, with or without brackets: IPv4 in 10/8, 127/8, 172.16-31,
   * 192.168/16 or 169.254/16, and IPv6 loopback, fc00::/7 or fe80::/10; anything unparsable is
   * false.
   */
  static boolean privateAddress(String value) {
    if (value == null || value.length() > 64) return false;
    String host = value.startsWith("[") && value.endsWith("]")
      ? value.substring(1, value.length() - 1)
      : value;
    try {
      if (host.indexOf(':') >= 0) {
        // Only hex digits and colons pass, so zone ids and dotted IPv4 tails are refused, and the
        // string is parsed as a literal without a name lookup.
        if (!host.matches("[0-9A-Fa-f:]+")) return false;
        byte[] bytes = InetAddress.getByName(host).getAddress();
        // Java returns an IPv4-mapped literal as a 4-byte address, so such forms are refused here.
        if (bytes.length != 16) return false;
        if (InetAddress.getByAddress(bytes).isLoopbackAddress()) return true;
        int high = bytes[0] & 0xff;
        // (high & 0xfe) == 0xfc matches first bytes fc and fd; fe with 10 as the top two bits of
        // the next byte matches fe80 through febf.
        return (high & 0xfe) == 0xfc || (high == 0xfe && (bytes[1] & 0xc0) == 0x80);
      }
      if (!host.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) {
        return false;
      }
      String[] parts = host.split("\\.");
      int[] octets = new int[4];
      for (int index = 0; index < octets.length; index++) {
        octets[index] = Integer.parseInt(parts[index]);
        if (octets[index] > 255) return false;
      }
      return (
        octets[0] == 10 ||
        octets[0] == 127 ||
        (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) ||
        (octets[0] == 192 && octets[1] == 168) ||
        (octets[0] == 169 && octets[1] == 254)
      );
    } catch (Exception error) {
      return false;
    }
  }

  static URI clientURL(String value) throws Exception {
    if (value == null || value.length() > 256 || value.indexOf('%') >= 0) {
      throw new IllegalArgumentException("LAN_INVALID_URL");
    }
    URI url = new URI(value);
    if (
      (!"ws".equals(url.getScheme()) && !"wss".equals(url.getScheme())) ||
      !privateAddress(url.getHost()) ||
      url.getPort() < 1 ||
      url.getPort() > 65535 ||
      !"/ws".equals(url.getRawPath()) ||
      url.getRawUserInfo() != null ||
      url.getRawQuery() != null ||
      url.getRawFragment() != null
    ) {
      throw new IllegalArgumentException("LAN_INVALID_URL");
    }
    return url;
  }

  /**
   * Brackets a bare IPv6 host, so fe80::1 with port 80 gives [fe80::1]:80.
   */
  static String authority(String host, int port) {
    String candidate = host.contains(":") && !host.startsWith("[")
      ? "[" + host + "]"
      : host;
    return candidate + ":" + port;
  }

  /**
   * A missing Origin is allowed; otherwise it must be plain http on one of the given hosts with
   * exactly the given port and nothing after the authority. getPort is -1 when an origin omits its
   * port, so such origins never match a valid port.
   */
  static boolean validOrigin(
    String origin,
    Set<String> hosts,
    int port
  ) {
    if (origin == null) return true;
    try {
      URI value = new URI(origin);
      String host = value.getHost();
      if (host != null && host.startsWith("[")) {
        host = host.substring(1, host.length() - 1);
      }
      return (
        "http".equals(value.getScheme()) &&
        hosts.contains(host) &&
        value.getPort() == port &&
        value.getRawUserInfo() == null &&
        value.getRawQuery() == null &&
        value.getRawFragment() == null &&
        (value.getRawPath() == null || value.getRawPath().isEmpty())
      );
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Checks the raw path, decodes it, checks it again and maps it under public. A + is refused
   * before decoding because the decoder turns it into a space, and escapes such as %2e%2e are
   * decoded first so the segment check sees .. and refuses it.
   */
  static String assetPath(String requested) throws Exception {
    if (
      requested == null ||
      requested.length() > 1024 ||
      !requested.startsWith("/") ||
      requested.startsWith("//") ||
      requested.indexOf('?') >= 0 ||
      requested.indexOf('#') >= 0 ||
      requested.indexOf('+') >= 0
    ) {
      throw new IllegalArgumentException("LAN_INVALID_PATH");
    }
    String path = URLDecoder.decode(requested, "UTF-8");
    if (
      !path.matches("/[A-Za-z0-9_./-]*") ||
      path.contains("//")
    ) {
      throw new IllegalArgumentException("LAN_INVALID_PATH");
    }
    // Any segment starting with a dot is refused, which also covers . and ..
    for (String segment : path.split("/", -1)) {
      if (
        segment.equals(".") ||
        segment.equals("..") ||
        segment.startsWith(".")
      ) {
        throw new IllegalArgumentException("LAN_INVALID_PATH");
      }
    }
    if (path.equals("/") || path.equals("/lan-student.html")) {
      return "public/lan-student.html";
    }
    // Only files under /assets/ with a known type are served: /assets/app.js maps to
    // public/assets/app.js, while /assets/page.html is not found because mime gives html a type
    // only for public/lan-student.html.
    if (
      !path.startsWith("/assets/") ||
      path.endsWith("/") ||
      mime(path) == null
    ) {
      throw new IllegalArgumentException("LAN_NOT_FOUND");
    }
    return "public" + path;
  }

  static String mime(String path) {
    // The extension is whatever follows the last dot, lowercased; a path with no dot is taken
    // whole and falls to the default.
    switch (path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
      case "html":
        return path.equals("public/lan-student.html")
          ? "text/html; charset=utf-8"
          : null;
      case "js":
      case "mjs":
        return "text/javascript; charset=utf-8";
      case "css":
        return "text/css; charset=utf-8";
      case "json":
        return "application/json; charset=utf-8";
      case "svg":
        return "image/svg+xml";
      case "png":
        return "image/png";
      case "jpg":
      case "jpeg":
        return "image/jpeg";
      case "webp":
        return "image/webp";
      case "ico":
        return "image/x-icon";
      case "woff":
        return "font/woff";
      case "woff2":
        return "font/woff2";
      default:
        return null;
    }
  }

  static int bytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * Leaves out 1004-1006 and 1015, which the WebSocket standard bars from close frames sent by an
   * endpoint.
   */
  static boolean closeCode(int code) {
    return (
      code == 1000 ||
      code == 1001 ||
      code == 1002 ||
      code == 1003 ||
      (code >= 1007 && code <= 1014) ||
      (code >= 3000 && code <= 4999)
    );
  }
}
