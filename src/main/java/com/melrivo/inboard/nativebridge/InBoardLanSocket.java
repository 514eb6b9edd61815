/*
 * Builds the LAN WebSocket endpoints on the Java-WebSocket library: one bounded protocol draft is
 * shared by a listening server and an outgoing client, and both report lifecycle events and text
 * messages to a Sink. BoundedDraft caps the handshake header size, the buffered frame bytes and
 * the frames per read. It also checks each raw frame header for masking direction and minimal
 * length encoding. The server filters connections at accept time by count and by private remote
 * address, then validates path, Origin and Host before the handshake completes. Its accepted map
 * is shared with tick and abort, which the owner must call to time out stalled handshakes or drop
 * every connection.
 */
package com.melrivo.inboard.nativebridge;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketServerFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Role;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

final class InBoardLanSocket {
  /**
   * Callbacks shared by both endpoints. controlAllowed gates each incoming ping, opened gets a
   * null id for server-side connections and the client's own id for outgoing ones, and failed
   * receives listener-level codes from the server only.
   */
  interface Sink {
    boolean controlAllowed(WebSocket socket);

    void opened(WebSocket socket, String id);

    void message(WebSocket socket, String text);

    void closed(WebSocket socket, int code, String reason);

    void failed(String code);
  }

  static final class BoundedDraft extends Draft_6455 {
    /**
     * Raw received bytes whose frames have not all been checked yet, created on the first frame
     * read. They are kept across calls so that a frame split between reads is checked once the
     * parser completes it.
     */
    private ByteBuffer wire;

    BoundedDraft() {
      super(Collections.emptyList(), InBoardLanPolicy.MESSAGE_BYTES);
    }

    @Override
    public Draft copyInstance() {
      // Returns a new instance so that no two connections share one wire buffer.
      return new BoundedDraft();
    }

    @Override
    public Handshakedata translateHandshake(ByteBuffer buffer) throws InvalidHandshakeException {
      // Scan for the terminating CRLFCRLF and reject header sections larger than 8 KiB.
      var probe = buffer.duplicate();
      var crlf = 0;
      var bytes = 0;
      // The scan ends at the first complete CRLFCRLF, when the buffer runs out, or once one byte
      // past the limit has been read. A header that is still incomplete but under the limit is
      // passed on to the parent unchanged.
      while (probe.hasRemaining() && crlf < 4 && bytes <= InBoardLanPolicy.HEADER_BYTES) {
        var value = probe.get() & 0xff;
        bytes++;
        var expected = crlf == 0 || crlf == 2 ? '\r' : '\n';
        // A stray CR restarts the match at one rather than zero, so the sequence CR CR LF CR LF
        // still counts as a terminator.
        if (value == expected) crlf++;
        else if (value == '\r') crlf = 1;
        else crlf = 0;
      }
      if (bytes > InBoardLanPolicy.HEADER_BYTES) throw new InvalidHandshakeException("LAN_HEADER_LIMIT");
      return super.translateHandshake(buffer);
    }

    @Override
    public List<Framedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {
      if (wire == null) {
        wire = ByteBuffer.allocate(327694);
      }
      // Refuses a read that would overflow the wire buffer. Because the buffer is compacted after
      // every call, only bytes of frames the parser has not yet completed use up its space.
      if (buffer.remaining() > wire.remaining()) {
        throw new InvalidDataException(CloseFrame.TOOBIG, "LAN_MESSAGE_LIMIT");
      }
      // A duplicate is copied so that the parent still parses from the buffer's original position.
      wire.put(buffer.duplicate());
      var frames = super.translateFrame(buffer);
      if (frames.size() > 256) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "LAN_FRAME_RATE");
      // Walk the raw frame headers to enforce masking direction and minimal length encoding.
      ((Buffer) wire).flip();
      for (var frame : frames) {
        var headerStart = wire.position();
        var second = wire.get(headerStart + 1) & 0xff;
        var masked = (second & 0x80) != 0;
        // Client frames must be masked and server frames must not be, so a server-role draft
        // requires the mask bit and a client-role draft rejects it.
        if (masked != (getRole() == Role.SERVER)) {
          throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "LAN_INVALID_MASK");
        }
        var length = second & 0x7f;
        var bytes = frame.getPayloadData().remaining();
        // For example, a 100-byte payload sent with the 16-bit length code 126 is refused, and so
        // is a 1000-byte payload sent with the 64-bit code 127.
        if (length == 126 && bytes < 126 || length == 127 && bytes < 65536) {
          throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "LAN_NON_MINIMAL_LENGTH");
        }
        // The header is two bytes plus the extended length plus a four-byte mask key. A masked
        // 200-byte frame uses code 126, so its header is 2+2+4 = 8 bytes and the position advances
        // by 208.
        var header = 2 + (length == 126 ? 2 : length == 127 ? 8 : 0) + (masked ? 4 : 0);
        ((Buffer) wire).position(wire.position() + header + bytes);
      }
      // Compacting keeps the trailing bytes of any frame the parent has not completed, ready to be
      // checked on the next call.
      wire.compact();
      return frames;
    }
  }

  /**
   * Sums the bytes still waiting in the connection's outgoing queue. A socket that is not a
   * WebSocketImpl yields Long.MAX_VALUE, so it reads as over any finite limit.
   */
  static long queuedBytes(WebSocket socket) {
    if (!(socket instanceof WebSocketImpl impl)) return Long.MAX_VALUE;
    var total = 0L;
    for (var buffer : impl.outQueue) {
      total += buffer.remaining();
    }
    return total;
  }

  static final class Server extends WebSocketServer {
    private final Set<String> addresses;
    private final Sink sink;
    private final Runnable ready;
    /**
     * Maps each connection accepted at the TCP level to its System.nanoTime accept time. Entries
     * are added in wrapChannel and removed by onClose, tick and abort.
     */
    final Map<WebSocketImpl, Long> accepted = new ConcurrentHashMap<>();
    /**
     * Port of the companion HTTP origin. Handshakes are refused while it is still zero.
     */
    volatile int httpPort;

    Server(int port, Set<String> addresses, Sink sink, Runnable ready) {
      // Uses two decoder threads and offers clients the bounded draft only.
      super(new InetSocketAddress(port), 2, Collections.singletonList(new BoundedDraft()));
      this.addresses = addresses;
      this.sink = sink;
      this.ready = ready;
      setMaxPendingConnections(16);
      setConnectionLostTimeout(10);
      setTcpNoDelay(true);
      setReuseAddr(false);
      setWebSocketFactory(new WebSocketServerFactory() {
        @Override
        public WebSocketImpl createWebSocket(WebSocketAdapter server, Draft draft) {
          return new WebSocketImpl(server, draft);
        }

        @Override
        public WebSocketImpl createWebSocket(WebSocketAdapter server, List<Draft> drafts) {
          return new WebSocketImpl(server, drafts);
        }

        @Override
        public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
          // Runs for each accepted TCP channel before any WebSocket bytes are read. If the
          // connection count is at its cap or the peer is not on a private address, the channel is
          // closed. The IOException message lets onError tell this rejection apart from listener
          // faults.
          if (accepted.size() >= InBoardLanPolicy.CONNECTIONS
              || !InBoardLanPolicy.privateAddress(InBoardLanPolicy.remoteAddress(channel.socket().getInetAddress()))) {
            channel.close();
            throw new IOException("LAN_CONNECTION_LIMIT");
          }
          // The key's attachment is the WebSocketImpl the library has just created for this
          // channel, so the map is keyed by the same object that is later passed to onClose.
          accepted.put((WebSocketImpl) key.attachment(), System.nanoTime());
          return channel;
        }

        @Override
        public void close() {
        }
      });
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
        WebSocket socket, Draft draft, ClientHandshake request) throws InvalidDataException {
      var origin = request.hasFieldValue("Origin") ? request.getFieldValue("Origin") : null;
      // Every check must pass: the HTTP port is known, the resource is exactly /ws, the policy
      // accepts the Origin for these addresses and that port, and the Host header equals one of
      // the addresses combined with this server's own port.
      if (httpPort == 0
          || !request.getResourceDescriptor().equals("/ws")
          || !InBoardLanPolicy.validOrigin(origin, addresses, httpPort)
          || addresses.stream().noneMatch(address -> InBoardLanPolicy.authority(address, getPort()).equals(request.getFieldValue("Host")))) {
        throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "LAN_ORIGIN_OR_PATH");
      }
      return super.onWebsocketHandshakeReceivedAsServer(socket, draft, request);
    }

    @Override
    public void onStart() {
      ready.run();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake request) {
      sink.opened(socket, null);
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
      sink.message(socket, message);
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer message) {
      // Binary data is not accepted. The connection is closed with a refuse code instead of
      // passing the bytes on.
      socket.close(CloseFrame.REFUSE, "LAN_TEXT_ONLY");
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
      // Removing the entry here frees a slot in the connection count for new peers.
      accepted.remove(socket);
      sink.closed(socket, code, reason);
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
      // Only listener-level errors, which come with a null socket, reach the sink. The
      // connection-limit rejection raised in wrapChannel is excluded, so refusing a peer is not
      // reported as a failed listener.
      if (socket == null && (!(error instanceof IOException) || !"LAN_CONNECTION_LIMIT".equals(error.getMessage()))) {
        sink.failed("LAN_LISTENER_FAILED");
      }
    }

    @Override
    public void onWebsocketPing(WebSocket socket, Framedata frame) {
      // A ping the sink disallows drops the connection at once, with no close handshake and no
      // pong.
      if (sink.controlAllowed(socket)) {
        super.onWebsocketPing(socket, frame);
      } else {
        socket.closeConnection(CloseFrame.POLICY_VALIDATION, "LAN_CONTROL_LIMIT");
      }
    }

    /**
     * Forgets entries that are already closed. It also closes any connection that has not finished
     * its handshake within 10 seconds of being accepted; for example, one accepted at t and still
     * not open at t+10.001 s is closed.
     */
    void tick() {
      var now = System.nanoTime();
      for (var entry : accepted.entrySet()) {
        var socket = entry.getKey();
        if (socket.isClosed()) accepted.remove(socket);
        else if (!socket.isOpen() && now - entry.getValue() > 10_000_000_000L) {
          socket.closeConnection(CloseFrame.GOING_AWAY, "LAN_HANDSHAKE_TIMEOUT");
          accepted.remove(socket);
        }
      }
    }

    /**
     * Drops every tracked connection without a close handshake, whether it is open or still
     * handshaking, then empties the map. The listener itself keeps running.
     */
    void abort() {
      for (var socket : accepted.keySet()) {
        socket.closeConnection(CloseFrame.GOING_AWAY, "LAN_STOPPED");
      }
      accepted.clear();
    }
  }

  static final class Client extends WebSocketClient {
    private final String id;
    private final Sink sink;

    Client(URI uri, String id, Sink sink) {
      // Sets a five-second connect timeout and sends no extra headers. The client uses its own
      // bounded draft, so server frames must arrive unmasked.
      super(uri, new BoundedDraft(), Collections.emptyMap(), 5000);
      this.id = id;
      this.sink = sink;
      setConnectionLostTimeout(10);
      setTcpNoDelay(true);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
      // Reports the connection with this client's id so that the sink can tell which outgoing
      // connection opened.
      sink.opened(getConnection(), id);
    }

    @Override
    public void onMessage(String message) {
      sink.message(getConnection(), message);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
      close(CloseFrame.REFUSE, "LAN_TEXT_ONLY");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
      sink.closed(getConnection(), code, reason);
    }

    @Override
    public void onError(Exception ignored) {
      // Any error, including a failed connect, forces an abnormal close, so the sink hears of it
      // through onClose rather than through failed.
      closeConnection(CloseFrame.ABNORMAL_CLOSE, "LAN_CONNECT_FAILED");
    }

    @Override
    public void onWebsocketPing(WebSocket socket, Framedata frame) {
      if (sink.controlAllowed(socket)) {
        super.onWebsocketPing(socket, frame);
      } else {
        socket.closeConnection(CloseFrame.POLICY_VALIDATION, "LAN_CONTROL_LIMIT");
      }
    }
  }
}
