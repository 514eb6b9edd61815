/*
 * Runs a LAN session for the web layer in one of two modes. In hosting mode, start opens a
 * WebSocket server and then an HTTP server that serves lan-student.html and assets. In client
 * mode, connectClient dials out to another device; it is refused while a server exists, and start
 * is refused while peers exist. Each open, message and close becomes a JS event that stays counted
 * until the web layer acks it. A 250 ms tick enforces the start, event, network and peer timeouts,
 * and stopAll tears everything down and bumps the generation so that queued posts and stale server
 * callbacks are dropped.
 */
package com.melrivo.inboard.nativebridge;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.framing.CloseFrame;

@CapacitorPlugin(name = "InBoardLan")
public final class InBoardLanPlugin extends Plugin implements InBoardLanSocket.Sink {
  /**
   * Per-connection bookkeeping, where 0 means unset: created is the nanoTime of registration, used
   * for the unopened timeout; controlWindow and controls hold the per-second control budget;
   * blockedAt marks when buffered output was first seen; closingAt marks when a close was
   * requested.
   */
  private static final class Peer {
    final String id;
    final WebSocket socket;
    final long created = System.nanoTime();
    boolean opened;
    long controlWindow;
    int controls;
    long blockedAt;
    long closingAt;
    Peer(String id, WebSocket socket) { this.id = id; this.socket = socket; }
  }

  private final Map<String, Peer> peers = new LinkedHashMap<>();
  /**
   * Unacknowledged events by id, each holding the estimated size and the nanoTime it was queued;
   * emit adds, ack and stopAll remove, and tick stops the session if any entry is older than 10 s.
   */
  private final Map<String, long[]> events = new LinkedHashMap<>();
  private final Map<String, InBoardLanSocket.Client> clients = new HashMap<>();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
  /**
   * Single-thread executor, so server shutdowns and the stopped events queued after them run in
   * submission order.
   */
  private final ExecutorService shutdown = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Cleared on pause or stop and set again only on resume; while false, start, connectClient and
   * newly opened sockets are refused.
   */
  private volatile boolean foreground = true;
  /**
   * Bumped by each start and each stopAll; callbacks and posted events capture it and do nothing
   * once it has moved on.
   */
  private long generation;
  private long eventSequence;
  private long eventBytes;
  private long startAt;
  private long addressCheck;
  private InBoardLanSocket.Server server;
  private InBoardLanHttp http;
  private PluginCall starting;
  /**
   * Private IPv4 addresses captured at start, handed to both servers and rechecked by tick.
   */
  private Set<String> addresses = new LinkedHashSet<>();

  @Override
  public void load() {
    timer.scheduleAtFixedRate(this::tick, 250L, 250L, TimeUnit.MILLISECONDS);
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
  }

  @Override
  protected void handleOnPause() {
    suspend();
  }

  @Override
  protected void handleOnStop() {
    suspend();
  }

  /**
   * The foreground check makes repeated pause and stop calls stop only once; notifyAlways makes
   * the web layer get a stopped event even if nothing was running.
   */
  private synchronized void suspend() {
    if (!foreground) return;
    foreground = false;
    stopAll("LAN_BACKGROUND", null, true);
  }

  @Override
  protected void handleOnDestroy() {
    foreground = false;
    stopAll("LAN_DESTROYED");
    // shutdownNow ends the tick timer, while shutdown still lets queued server stops and stopped
    // events finish.
    timer.shutdownNow();
    shutdown.shutdown();
  }

  @PluginMethod
  public synchronized void start(PluginCall call) {
    if (!foreground) {
      call.reject("LAN_BACKGROUND");
      return;
    }
    if (server != null || starting != null || !peers.isEmpty()) {
      call.reject("LAN_ALREADY_RUNNING");
      return;
    }
    Integer requestedPort = call.getInt("port", 0);
    String code = call.getString("code");
    String tag = call.getString("boardTag", "");
    // Port must be within 0..65535, code exactly four digits, and the tag at most 80 chars with no
    // control characters; a missing code is rejected too.
    if (
      requestedPort == null ||
      requestedPort < 0 ||
      requestedPort > 65535 ||
      code == null ||
      !code.matches("[0-9]{4}") ||
      tag.length() > 80 ||
      tag.matches(".*[\\x00-\\x1f\\x7f].*")
    ) {
      call.reject("LAN_INVALID_ARGUMENT");
      return;
    }
    try {
      addresses = localAddresses();
      // The new generation ties this server's sink and ready callback to this session; the call is
      // parked in starting and is later resolved by hostingReady or rejected by stopAll, including
      // the 10 s start timeout in tick.
      final long epoch = ++generation;
      starting = call;
      startAt = System.nanoTime();
      server = new InBoardLanSocket.Server(
        requestedPort,
        addresses,
        hostSink(epoch),
        () -> hostingReady(epoch, code, tag)
      );
      server.start();
    } catch (Exception error) {
      // starting is null on entry, so it is non-null only if the failure came after the call was
      // parked; stopAll then rejects it, and this check keeps it from being rejected twice.
      boolean handled = starting != null;
      stopAll("LAN_START_FAILED");
      if (!handled) call.reject("LAN_START_FAILED");
    }
  }

  // Callbacks from a server of an earlier session are ignored once the generation has moved on.
  private InBoardLanSocket.Sink hostSink(long epoch) {
    return new InBoardLanSocket.Sink() {
      @Override
      public void opened(WebSocket socket, String identifier) {
        synchronized (InBoardLanPlugin.this) {
          if (epoch == generation) InBoardLanPlugin.this.opened(socket, identifier);
          else socket.closeConnection(CloseFrame.GOING_AWAY, "LAN_STOPPED");
        }
      }

      @Override
      public void message(WebSocket socket, String data) {
        synchronized (InBoardLanPlugin.this) {
          if (epoch == generation) InBoardLanPlugin.this.message(socket, data);
        }
      }

      @Override
      public void closed(WebSocket socket, int code, String reason) {
        synchronized (InBoardLanPlugin.this) {
          if (epoch == generation) InBoardLanPlugin.this.closed(socket, code, reason);
        }
      }

      @Override
      public void failed(String reason) {
        synchronized (InBoardLanPlugin.this) {
          if (epoch == generation) stopAll(reason);
        }
      }

      @Override
      public boolean controlAllowed(WebSocket socket) {
        synchronized (InBoardLanPlugin.this) {
          return epoch == generation && InBoardLanPlugin.this.controlAllowed(socket);
        }
      }
    };
  }

  /**
   * Runs once the WebSocket server is up: it starts the HTTP server, records its port on the
   * server and resolves the parked start call; it does nothing if a stop or timeout already
   * cleared starting or changed the generation.
   */
  private synchronized void hostingReady(long epoch, String code, String tag) {
    if (epoch != generation || server == null || starting == null) return;
    try {
      http = new InBoardLanHttp(
        getContext().getAssets(),
        addresses,
        server.getPort(),
        code,
        tag,
        () -> {
          synchronized (this) {
            if (epoch == generation) stopAll("LAN_HTTP_FAILED");
          }
        }
      );
      server.httpPort = http.port();
      JSObject result = new JSObject();
      result.put("port", server.getPort());
      result.put("httpPort", http.port());
      result.put("addresses", new JSArray(addresses));
      // starting is cleared before resolving so a later stopAll does not reject an already
      // resolved call.
      PluginCall waiter = starting;
      starting = null;
      waiter.resolve(result);
    } catch (Exception error) {
      // stopAll rejects the parked start call with this reason.
      stopAll("LAN_STUDENT_ENTRY_OR_HTTP_FAILED");
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    String requestId = call.getString("requestId");
    if (requestId != null && !requestId.matches("[A-Za-z0-9_-]{1,80}")) {
      call.reject("LAN_INVALID_STOP_REQUEST");
      return;
    }
    stopAll("LAN_STOPPED", requestId, false);
    call.resolve();
  }

  @PluginMethod
  public synchronized void connectClient(PluginCall call) {
    String id = call.getString("connectionId");
    if (!foreground) {
      call.reject("LAN_BACKGROUND");
    } else if (
      id == null ||
      !id.matches("[A-Za-z0-9_-]{1,80}") ||
      peers.containsKey(id) ||
      peers.size() >= InBoardLanPolicy.CONNECTIONS ||
      server != null
    ) {
      call.reject("LAN_INVALID_CONNECTION");
    } else {
      try {
        URI url = InBoardLanPolicy.clientURL(call.getString("url"));
        InBoardLanSocket.Client client = new InBoardLanSocket.Client(url, id, this);
        clients.put(id, client);
        peers.put(id, new Peer(id, client.getConnection()));
        client.connect();
        call.resolve();
      } catch (Exception error) {
        // Undoing the registration leaves no peer behind from a failed attempt.
        clients.remove(id);
        peers.remove(id);
        call.reject("LAN_INVALID_URL_OR_CONNECT_FAILED");
      }
    }
  }

  @PluginMethod
  public synchronized void send(PluginCall call) {
    Peer peer = peers.get(call.getString("connectionId"));
    String data = call.getString("data");
    // A nonzero closingAt means a close was already requested, so no more data is sent.
    if (peer == null || !peer.opened || !peer.socket.isOpen() || peer.closingAt != 0L) {
      call.reject("LAN_NOT_OPEN");
    } else if (data == null || data.length() > InBoardLanPolicy.MESSAGE_BYTES || InBoardLanPolicy.bytes(data) > InBoardLanPolicy.MESSAGE_BYTES) {
      call.reject("LAN_MESSAGE_LIMIT");
    } else if (!writeAllowed(peer.socket, InBoardLanPolicy.bytes(data) + 16)) {
      call.reject("LAN_WRITE_BACKPRESSURE");
    } else {
      try {
        peer.socket.send(data);
        call.resolve();
      } catch (Exception error) {
        call.reject("LAN_SEND_FAILED");
      }
    }
  }

  @PluginMethod
  public synchronized void close(PluginCall call) {
    Peer peer = peers.get(call.getString("connectionId"));
    int code = call.getInt("code", CloseFrame.NORMAL);
    String reason = call.getString("reason", "");
    // 123 bytes is the room left for a close reason in a 125-byte control frame after the 2-byte
    // code; an unknown connectionId still resolves.
    if (!InBoardLanPolicy.closeCode(code) || reason.length() > 123 || InBoardLanPolicy.bytes(reason) > 123) {
      call.reject("LAN_INVALID_CLOSE");
      return;
    }
    if (peer != null) {
      // tick force-closes the connection if the close has not finished within 2 s.
      peer.closingAt = System.nanoTime();
      peer.socket.close(code, reason);
    }
    call.resolve();
  }

  @PluginMethod
  public synchronized void ack(PluginCall call) {
    // Unknown or repeated ids are ignored; only a real removal frees its counted bytes.
    long[] event = events.remove(call.getString("eventId"));
    if (event != null) eventBytes -= event[0];
    call.resolve();
  }

  /**
   * outgoingId is null for sockets accepted by the server; these get a fresh lan- UUID id and a
   * connection event with the remote address, or are closed when no server exists or 128 peers are
   * open. For client sockets it is the id given to connectClient, the peer must still be
   * registered, and an open event is sent.
   */
  @Override
  public synchronized void opened(WebSocket socket, String outgoingId) {
    if (!foreground || (outgoingId == null && server == null)) {
      socket.closeConnection(CloseFrame.GOING_AWAY, "LAN_STOPPED");
      return;
    }
    String id = outgoingId == null ? "lan-" + UUID.randomUUID() : outgoingId;
    Peer peer = outgoingId == null ? new Peer(id, socket) : peers.get(id);
    if (peer == null || (outgoingId == null && peers.size() >= InBoardLanPolicy.CONNECTIONS)) {
      socket.closeConnection(CloseFrame.POLICY_VALIDATION, "LAN_CONNECTION_LIMIT");
      return;
    }
    peer.opened = true;
    peers.put(id, peer);
    JSObject event = new JSObject();
    event.put("connectionId", id);
    if (outgoingId == null) {
      event.put("remoteAddress", InBoardLanPolicy.remoteAddress(socket.getRemoteSocketAddress().getAddress()));
    }
    emit(outgoingId == null ? "connection" : "open", event, 256);
  }

  @Override
  public synchronized void message(WebSocket socket, String data) {
    // Messages from unknown or not yet opened sockets are dropped; the counted event size is the
    // payload bytes plus 256.
    Peer peer = find(socket);
    if (peer == null || !peer.opened) return;
    int bytes = InBoardLanPolicy.bytes(data);
    if (bytes > InBoardLanPolicy.MESSAGE_BYTES) {
      // An oversized message closes the socket with TOOBIG instead of being forwarded.
      socket.closeConnection(CloseFrame.TOOBIG, "LAN_MESSAGE_LIMIT");
      return;
    }
    JSObject event = new JSObject();
    event.put("connectionId", peer.id);
    event.put("data", data);
    emit("message", event, bytes + 256);
  }

  @Override
  public synchronized void closed(WebSocket socket, int code, String reason) {
    // Removing the peer and client frees the id and a connection slot; the reason is cut to 123
    // chars before it reaches JS.
    Peer peer = find(socket);
    if (peer == null) return;
    peers.remove(peer.id);
    clients.remove(peer.id);
    JSObject event = new JSObject();
    event.put("connectionId", peer.id);
    event.put("code", code);
    event.put("reason", reason == null ? "" : reason.substring(0, Math.min(reason.length(), 123)));
    emit("closed", event, 512);
  }

  @Override
  public void failed(String reason) {
    stopAll(reason);
  }

  private Peer find(WebSocket socket) {
    // Linear scan by identity, bounded by the 128 connection limit.
    for (Peer peer : peers.values()) if (peer.socket == socket) return peer;
    return null;
  }

  /**
   * Allows a write only if this socket has fewer than 256 queued frames, its queued bytes plus
   * additional stay within 1 MiB, and the bytes queued over all peers plus additional stay within
   * 16 MiB; for example, a socket with 1,000,000 bytes queued cannot take a 100,000-byte message.
   */
  private boolean writeAllowed(WebSocket socket, int additional) {
    long total = 0;
    for (Peer peer : peers.values()) total += InBoardLanSocket.queuedBytes(peer.socket);
    return (
      ((WebSocketImpl) socket).outQueue.size() < 256 &&
      InBoardLanSocket.queuedBytes(socket) + additional <= InBoardLanPolicy.PEER_BYTES &&
      total + additional <= InBoardLanPolicy.TOTAL_BYTES
    );
  }

  @Override
  public synchronized boolean controlAllowed(WebSocket socket) {
    Peer peer = find(socket);
    if (peer == null) return false;
    long now = System.nanoTime();
    if (now - peer.controlWindow > 1_000_000_000L) {
      peer.controlWindow = now;
      peer.controls = 0;
    }
    return ++peer.controls <= 10 && writeAllowed(socket, 256);
  }

  private void emit(String event, JSObject data, int size) {
    // Reaching 256 pending events or 2 MiB of estimated size means acks are not keeping up, so the
    // whole session stops instead of buffering more.
    if (events.size() >= 256 || eventBytes + size > 2 * 1024 * 1024) {
      stopAll("LAN_EVENT_BACKPRESSURE");
      return;
    }
    final String id = Long.toString(++eventSequence);
    final long epoch = generation;
    events.put(id, new long[] { size, System.nanoTime() });
    eventBytes += size;
    data.put("eventId", id);
    // Delivered on the main thread, and dropped if a stop changed the generation or the entry is
    // already gone.
    main.post(() -> {
      synchronized (this) {
        if (epoch != generation || !events.containsKey(id)) return;
        notifyListeners(event, data, false);
      }
    });
  }

  /**
   * Runs every 250 ms on the timer thread; a start pending over 10 s, or any event unacked over 10
   * s, stops the session at once and skips the remaining steps.
   */
  private synchronized void tick() {
    long now = System.nanoTime();
    if (starting != null && now - startAt > 10_000_000_000L) {
      stopAll("LAN_START_TIMEOUT");
      return;
    }
    for (long[] event : events.values()) {
      if (now - event[1] > 10_000_000_000L) {
        stopAll("LAN_EVENT_BACKPRESSURE");
        return;
      }
    }
    if (server != null) server.tick();
    if (server != null && starting == null && now - addressCheck > 2_000_000_000L) {
      addressCheck = now;
      try {
        if (!localAddresses().containsAll(addresses)) {
          stopAll("LAN_NETWORK_LOST");
          return;
        }
      } catch (SocketException error) {
        stopAll("LAN_NETWORK_LOST");
        return;
      }
    }
    // Iterates a copy because closing a socket can lead to closed callbacks removing peers.
    for (Peer peer : new ArrayList<>(peers.values())) {
      // Unopened peers older than 10 s and peers whose requested close has taken over 2 s are
      // closed outright.
      if (
        (!peer.opened && now - peer.created > 10_000_000_000L) ||
        (peer.closingAt != 0L && now - peer.closingAt > 2_000_000_000L)
      ) {
        peer.socket.closeConnection(CloseFrame.GOING_AWAY, "LAN_CONNECTION_TIMEOUT");
      } else if (peer.socket.hasBufferedData()) {
        // blockedAt marks the first tick that saw buffered output and is reset once the buffer
        // drains; output stuck for over 10 s closes the peer.
        if (peer.blockedAt == 0L) peer.blockedAt = now;
        else if (now - peer.blockedAt > 10_000_000_000L) peer.socket.closeConnection(CloseFrame.POLICY_VALIDATION, "LAN_WRITE_BACKPRESSURE");
      } else peer.blockedAt = 0L;
    }
  }

  private synchronized void stopAll(String reason) {
    stopAll(reason, null, false);
  }

  /**
   * wasRunning is read before clearing, so the stopped event is skipped for an idle stop unless
   * notifyAlways or a stopRequestId asks for it. The generation bump makes queued event posts and
   * the old server's sink callbacks do nothing, and a parked start call is rejected with the
   * reason.
   */
  private synchronized void stopAll(
    String reason,
    String stopRequestId,
    boolean notifyAlways
  ) {
    boolean wasRunning =
      server != null ||
      !peers.isEmpty() ||
      starting != null ||
      !events.isEmpty();
    generation++;
    events.clear();
    eventBytes = 0;
    if (starting != null) {
      starting.reject(reason);
      starting = null;
    }
    InBoardLanSocket.Server activeServer = server;
    server = null;
    if (http != null) {
      http.close();
      http = null;
    }
    // Peers are copied and the maps cleared before closing, so close callbacks find nothing to
    // remove or report.
    List<Peer> closing = new ArrayList<>(peers.values());
    peers.clear();
    clients.clear();
    for (Peer peer : closing) peer.socket.closeConnection(CloseFrame.GOING_AWAY, reason);
    Runnable emitStopped = () -> {
      if (!wasRunning && !notifyAlways && stopRequestId == null) return;
      JSObject event = new JSObject();
      event.put("reason", reason);
      if (stopRequestId != null) {
        event.put("stopRequestId", stopRequestId);
      }
      main.post(() -> notifyListeners("stopped", event, false));
    };
    // abort runs right away, while the blocking stop with its 1000 ms timeout runs on the shutdown
    // executor; for a stop request the stopped event waits until the server has stopped, and
    // otherwise it is sent at once.
    if (activeServer != null) {
      activeServer.abort();
      shutdown.execute(() -> {
        try {
          activeServer.stop(1000);
        } catch (InterruptedException ignored) {
          Thread.currentThread().interrupt();
        }
        if (stopRequestId != null) emitStopped.run();
      });
      if (stopRequestId == null) emitStopped.run();
    } else if (stopRequestId != null) {
      // Queued on the same single-thread executor so a requested stopped event follows any earlier
      // server shutdown still running.
      shutdown.execute(emitStopped);
    } else emitStopped.run();
  }

  /**
   * Collects private-range IPv4 addresses of interfaces that are up and not loopback, then adds
   * 127.0.0.1.
   */
  private static Set<String> localAddresses() throws SocketException {
    Set<String> result = new LinkedHashSet<>();
    for (
      Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
      all.hasMoreElements();

    ) {
      NetworkInterface network = all.nextElement();
      if (!network.isUp() || network.isLoopback()) continue;
      for (
        Enumeration<InetAddress> values = network.getInetAddresses();
        values.hasMoreElements();

      ) {
        InetAddress value = values.nextElement();
        if (
          value instanceof Inet4Address &&
          InBoardLanPolicy.privateAddress(value.getHostAddress())
        ) result.add(value.getHostAddress());
      }
    }
    result.add("127.0.0.1");
    return result;
  }
}
