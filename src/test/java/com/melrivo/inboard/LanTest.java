/*
 * Drives the InBoardLan plug-in over real loopback sockets, using the harness's call, event and
 * rejection helpers. Hosting starts a WebSocket server and an HTTP server together. Student
 * clients and raw HTTP requests act as the devices that join, and an in-test WebSocketServer acts
 * as another board for the client side. Listeners are registered with addListener before events
 * are awaited. Events are acknowledged by their eventId through acked; one test leaves them
 * unacknowledged on purpose to end the session.
 */
package com.melrivo.inboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanTest extends AppHarness {
  /** A student's browser, or another board's server side, as seen from the test. */
  static final class Student extends WebSocketClient {
    /**
     * Filled on the client's own thread by onMessage; the test thread polls it with a timeout so a
     * missing reply fails instead of hanging.
     */
    final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Counted down once in onClose after closeCode is written, so after a successful await the
     * code holds the close code the server sent.
     */
    final CountDownLatch closed = new CountDownLatch(1);
    volatile int closeCode;

    /**
     * The headers go into the opening handshake, which is how tests set or omit an Origin.
     */
    Student(String url, Map<String, String> headers) {
      super(URI.create(url), headers);
    }

    @Override public void onOpen(ServerHandshake handshake) {}

    @Override public void onMessage(String message) {
      received.add(message);
    }

    @Override public void onClose(int code, String reason, boolean remote) {
      closeCode = code;
      closed.countDown();
    }

    @Override public void onError(Exception error) {}
  }

  /**
   * Registers one addListener per name; the JSON is built by concatenation, so a name must not
   * contain quotes.
   */
  private void listen(String... events) throws Exception {
    for (String event : events) call("InBoardLan", "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  /**
   * Waits for the named event, then acknowledges it with the eventId it carried. Skipping this
   * leaves events unacknowledged, which unackedEventsEndTheSession shows ends the session.
   */
  private JSObject acked(String eventName) throws Exception {
    JSObject event = event("InBoardLan", eventName);
    call("InBoardLan", "ack", "{\"eventId\":\"" + event.getString("eventId") + "\"}");
    return event;
  }

  /**
   * Listens for all four session events before starting. The board tag in the JSON is Board "7"
   * with real quotes, which the health check later expects escaped again.
   */
  private JSObject host() throws Exception {
    listen("connection", "message", "closed", "stopped");
    return call("InBoardLan", "start", "{\"code\":\"1234\",\"boardTag\":\"Board \\\"7\\\"\"}");
  }

  /**
   * Writes the request and reads until the server closes the socket, so it returns only after the
   * connection ends. A request the server drops without answering gives the empty string.
   */
  private static String http(int port, String request) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      InputStream input = socket.getInputStream();
      for (int read; (read = input.read()) != -1; ) response.write(read);
      return response.toString(StandardCharsets.UTF_8);
    }
  }

  /**
   * Connects to the /ws path and ignores connectBlocking's result; callers check isOpen when a
   * refusal is expected.
   */
  private Student student(int port, Map<String, String> headers) throws Exception {
    Student student = new Student("ws://127.0.0.1:" + port + "/ws", headers);
    student.connectBlocking(5, TimeUnit.SECONDS);
    return student;
  }

  @Test
  public void hostingServesTheStudentPageAndHealth() throws Exception {
    // A code containing a non-digit is refused before anything starts, so the later start still
    // succeeds.
    assertEquals("LAN_INVALID_ARGUMENT", rejection("InBoardLan", "start", "{\"code\":\"12a4\"}"));
    JSObject started = host();
    int port = started.getInt("port");
    int httpPort = started.getInt("httpPort");
    assertTrue(started.getJSONArray("addresses").toString().contains("\"127.0.0.1\""));
    // A second start while hosting is refused whatever its arguments.
    assertEquals("LAN_ALREADY_RUNNING", rejection("InBoardLan", "start", "{\"code\":\"1234\"}"));

    // Every accepted request names the loopback address and the HTTP port in Host.
    String host = "Host: 127.0.0.1:" + httpPort + "\r\n";
    String page = http(httpPort, "GET / HTTP/1.1\r\n" + host + "\r\n");
    assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8"));
    // The page's content security policy lets scripts connect only to the WebSocket port returned
    // by start.
    assertTrue(page.contains("connect-src ws://127.0.0.1:" + port + ";"));
    assertTrue(page.contains("<script src=\"/assets/lan-student.js\""));
    // An Origin equal to the page's own origin is accepted for assets.
    String script = http(httpPort, "GET /assets/lan-student.js HTTP/1.1\r\n" + host + "Origin: http://127.0.0.1:" + httpPort + "\r\n\r\n");
    assertTrue(script.contains("Content-Type: text/javascript; charset=utf-8") && script.contains("new WebSocket("));
    String health = http(httpPort, "GET /health HTTP/1.1\r\n" + host + "\r\n");
    // The health body closes the response. It carries the board tag with its quotes escaped, and
    // reports the WebSocket port as both port and wsPort next to httpPort.
    assertTrue(health, health.endsWith("{\"status\":\"ok\",\"ok\":true,\"app\":\"inboard\",\"boardTag\":\"Board \\\"7\\\"\",\"port\":"
      + port + ",\"wsPort\":" + port + ",\"httpPort\":" + httpPort + "}"));
    assertTrue(http(httpPort, "GET /assets/missing.js HTTP/1.1\r\n" + host + "\r\n").startsWith("HTTP/1.1 404 Not Found"));
    assertTrue(http(httpPort, "POST / HTTP/1.1\r\n" + host + "\r\n").startsWith("HTTP/1.1 405 Method Not Allowed"));
    // A Host naming another host gets no response at all, and neither does a foreign Origin on the
    // next line.
    assertEquals("", http(httpPort, "GET / HTTP/1.1\r\nHost: board.example:" + httpPort + "\r\n\r\n"));
    assertEquals("", http(httpPort, "GET / HTTP/1.1\r\n" + host + "Origin: http://evil.example\r\n\r\n"));
  }

  @Test
  public void studentsConnectExchangeAndAreClosed() throws Exception {
    JSObject started = host();
    int port = started.getInt("port");
    // The Origin is the HTTP page's origin, as a browser that loaded the student page would send.
    Student student = student(port, Map.of("Origin", "http://127.0.0.1:" + started.getInt("httpPort")));
    // The connectionId from this event is the handle for send and close below.
    JSObject connection = acked("connection");
    String id = connection.getString("connectionId");
    assertEquals("127.0.0.1", connection.getString("remoteAddress"));
    student.send("hello board");
    JSObject message = acked("message");
    assertEquals(id, message.getString("connectionId"));
    assertEquals("hello board", message.getString("data"));
    call("InBoardLan", "send", "{\"connectionId\":\"" + id + "\",\"data\":\"hello student\"}");
    assertEquals("hello student", student.received.poll(5, TimeUnit.SECONDS));
    // An application close code of 4001 reaches both ends: the student sees it and the plug-in
    // reports it in the closed event.
    call("InBoardLan", "close", "{\"connectionId\":\"" + id + "\",\"code\":4001,\"reason\":\"bye\"}");
    assertTrue(student.closed.await(5, TimeUnit.SECONDS));
    assertEquals(4001, student.closeCode);
    assertEquals(4001, acked("closed").getInt("code"));
    // Once closed, the id no longer names an open connection.
    assertEquals("LAN_NOT_OPEN", rejection("InBoardLan", "send", "{\"connectionId\":\"" + id + "\",\"data\":\"x\"}"));
  }

  @Test
  public void binaryOversizedAndForeignPeersAreRefused() throws Exception {
    int port = host().getInt("port");
    // A peer with no Origin header is accepted, unlike the foreign Origin refused at the end.
    Student binary = student(port, Map.of());
    acked("connection");
    // A binary frame ends the connection with 1003, the WebSocket code for unsupported data.
    binary.send(new byte[] {1, 2});
    assertTrue(binary.closed.await(5, TimeUnit.SECONDS));
    assertEquals(1003, binary.closeCode);
    acked("closed");

    Student large = student(port, Map.of());
    acked("connection");
    // 262,145 characters is one more than 256 × 1024 = 262,144, and the connection ends with 1009,
    // the code for a message too big.
    large.send("x".repeat(262_145));
    assertTrue(large.closed.await(5, TimeUnit.SECONDS));
    assertEquals(1009, large.closeCode);
    acked("closed");

    // A handshake on a path other than /ws is refused, so connectBlocking returns false.
    Student wrongPath = new Student("ws://127.0.0.1:" + port + "/other", Map.of());
    assertFalse(wrongPath.connectBlocking(5, TimeUnit.SECONDS));
    assertFalse(student(port, Map.of("Origin", "http://evil.example")).isOpen());
  }

  @Test
  public void unackedEventsEndTheSession() throws Exception {
    Student student = student(host().getInt("port"), Map.of());
    // No message event is acknowledged. Sending stops once the server has closed the socket, and
    // the backlog ends the whole session within 300 messages.
    for (int index = 0; index < 300 && student.isOpen(); index++) student.send("m" + index);
    assertEquals("LAN_EVENT_BACKPRESSURE", event("InBoardLan", "stopped").getString("reason"));
  }

  @Test
  public void stopEndsBothServersAndFreesThePorts() throws Exception {
    JSObject started = host();
    // The requestId given to stop comes back as stopRequestId on the stopped event.
    call("InBoardLan", "stop", "{\"requestId\":\"r-1\"}");
    JSObject stopped = event("InBoardLan", "stopped");
    assertEquals("LAN_STOPPED", stopped.getString("reason"));
    assertEquals("r-1", stopped.getString("stopRequestId"));
    // Binding a fresh socket to each port throws if the port is still held, so success shows both
    // servers released them.
    for (String key : new String[] {"port", "httpPort"}) {
      try (ServerSocket free = new ServerSocket()) {
        free.bind(new InetSocketAddress(started.getInt(key)));
      }
    }
  }

  @Test
  public void backgroundingEndsTheSession() throws Exception {
    host();
    // Pausing the activity ends the session with LAN_BACKGROUND; resuming afterwards only restores
    // the activity.
    controller.pause();
    assertEquals("LAN_BACKGROUND", event("InBoardLan", "stopped").getString("reason"));
    controller.resume();
  }

  @Test
  public void connectClientTalksToAnotherBoard() throws Exception {
    LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
    LinkedBlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
    // Binding port 0 asks for any free port; getPort reports 0 until the server has bound it on
    // its own thread.
    WebSocketServer board = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
      @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        sockets.add(socket);
      }

      @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {}

      @Override public void onMessage(WebSocket socket, String message) {
        heard.add(message);
      }

      @Override public void onError(WebSocket socket, Exception error) {}

      @Override public void onStart() {}
    };
    board.start();
    try {
      listen("open", "message", "closed");
      // Polls up to 100 × 20 ms = 2 s for the real port.
      for (int tries = 0; board.getPort() == 0 && tries < 100; tries++) Thread.sleep(20);
      // A URL whose host is not a loopback address is refused with this code even though the port
      // is right.
      assertEquals("LAN_INVALID_URL_OR_CONNECT_FAILED", rejection("InBoardLan", "connectClient",
        "{\"connectionId\":\"b1\",\"url\":\"ws://board.example:" + board.getPort() + "/ws\"}"));
      // The caller chooses the connectionId, b1, and every event for this client carries it.
      call("InBoardLan", "connectClient", "{\"connectionId\":\"b1\",\"url\":\"ws://127.0.0.1:" + board.getPort() + "/ws\"}");
      assertEquals("b1", acked("open").getString("connectionId"));
      WebSocket peer = sockets.poll(5, TimeUnit.SECONDS);
      peer.send("from board");
      assertEquals("from board", acked("message").getString("data"));
      call("InBoardLan", "send", "{\"connectionId\":\"b1\",\"data\":\"to board\"}");
      assertEquals("to board", heard.poll(5, TimeUnit.SECONDS));
      // A close from the remote board with 1000 reaches the page as a closed event with code 1000.
      peer.close(1000, "done");
      assertEquals(1000, acked("closed").getInt("code"));

      // Once the board is hosting, connectClient is refused for a new id.
      host();
      assertEquals("LAN_INVALID_CONNECTION", rejection("InBoardLan", "connectClient",
        "{\"connectionId\":\"b2\",\"url\":\"ws://127.0.0.1:" + board.getPort() + "/ws\"}"));
    } finally {
      // Stops the in-test board within 1000 ms even when an assertion fails.
      board.stop(1000);
    }
  }
}
