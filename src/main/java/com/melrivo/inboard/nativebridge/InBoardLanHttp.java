/*
 * Runs a small HTTP/1.x server on an ephemeral port that answers LAN clients with a health JSON or
 * static assets. The constructor checks that the student page can be opened, binds the socket and
 * starts a daemon accept thread. That thread admits private-address peers and hands each socket to
 * a worker, which parses the request head, checks Host and Origin against the given addresses and
 * answers. close() flags shutdown under the lifecycle lock, closes tracked sockets, stops both
 * executors and waits for the accept thread to drain the backlog and close the server socket.
 */
package com.melrivo.inboard.nativebridge;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class InBoardLanHttp implements AutoCloseable {
    /**
     * Lets the server read assets from an AssetManager or from any other opener.
     */
    interface AssetSource {
        InputStream open(String name) throws IOException;
    }
    private final AssetSource assets;
    private final ServerSocket server;
    private final Thread accept;
    /**
     * Sockets admitted and not yet finished; the accept loop refuses new peers once this holds 16.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Object lifecycle = new Object();
    private final CountDownLatch listenerStopped = new CountDownLatch(1);
    /**
     * Four fixed threads and a queue of 12 bound the pending work; further submissions are
     * rejected.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12));
    private final ScheduledThreadPoolExecutor deadlines = new ScheduledThreadPoolExecutor(1);
    private final Set<String> addresses; private final int wsPort; private final String health; private volatile boolean closed;
    InBoardLanHttp(AssetManager source, Set<String> addresses, int wsPort, String boardId, String boardTag, Runnable onListenerFailure) throws Exception { this(Objects.requireNonNull(source)::open, addresses, wsPort, boardId, boardTag, onListenerFailure); }
    InBoardLanHttp(AssetSource source, Set<String> addresses, int wsPort, String boardId, String boardTag, Runnable onListenerFailure) throws Exception {
        // Opening the student page and reading one byte makes the constructor throw if the source
        // cannot supply it, before any socket is bound.
        this.assets=source; this.addresses=addresses; this.wsPort=wsPort; try (InputStream seed=assets.open("public/lan-student.html")) { seed.read(); }
        // Port 0 lets the system choose a free port; the 250 ms accept timeout lets the loop
        // recheck closed. Remove-on-cancel keeps cancelled deadlines out of the scheduler queue.
        server=new ServerSocket(); server.setReuseAddress(false); server.bind(new InetSocketAddress(0),16); server.setSoTimeout(250); deadlines.setRemoveOnCancelPolicy(true);
        // Built once after bind, because port() only reports the chosen port after binding;
        // boardTag is escaped by jsonString.
        health="{\"status\":\"ok\",\"ok\":true,\"app\":\"inboard\",\"boardTag\":"+jsonString(boardTag)+",\"port\":"+wsPort+",\"wsPort\":"+wsPort+",\"httpPort\":"+port()+"}";
        accept=new Thread(() -> {
            Throwable failure=null;
            // Admission runs under the lifecycle lock, so close() cannot slip between the closed
            // check and sockets.add, and it therefore sees every admitted socket. A rejected
            // execute, from a full queue or a stopped pool, untracks and closes the socket.
            // Listener IOExceptions are reported only when not caused by shutdown, and other
            // throwables are kept to be rethrown after cleanup.
            try{ try{ while(!closed){Socket s;try{s=server.accept();}catch(SocketTimeoutException timeout){continue;}synchronized(lifecycle){if(closed||!InBoardLanPolicy.privateAddress(InBoardLanPolicy.remoteAddress(s.getInetAddress()))||sockets.size()>=16){closeSocket(s);continue;}s.setSoTimeout(3000);sockets.add(s);try{workers.execute(()->serve(s));}catch(RejectedExecutionException stopped){sockets.remove(s);s.close();}}} }catch(IOException listenerFailed){/* report a listener failure that shutdown did not cause */if(!closed)onListenerFailure.run();} }catch(Throwable failed){failure=failed;}
            // refuse connections still waiting in the backlog
            try{server.setSoTimeout(1);for(int drained=0;drained<17;drained++){Socket extra=server.accept();closeSocket(extra);}}catch(IOException ignored){}catch(Throwable failed){try{server.close();}catch(IOException ignored){}listenerStopped.countDown();throw rethrow(failed);}
            // The latch counts down only after the server socket is closed, so a returning close()
            // means the listener is gone.
            try{server.close();}catch(IOException ignored){/*shutdown close winning is expected*/}listenerStopped.countDown();if(failure!=null)throw rethrow(failure);}, "InBoardLan-http");
        accept.setDaemon(true); accept.start();
    }
    int port(){return server.getLocalPort();}
    /**
     * A 10-second scheduled close bounds each connection. The head is read byte by byte until CR
     * LF CR LF. n counts matched steps, expecting 13 at even n and 10 at odd n, so a stray CR
     * restarts at n=1. Only printable ASCII, CR, LF and tab pass. Because split drops trailing
     * empty strings, the blank terminator lines produce no header entries. Duplicate or malformed
     * header names throw.
     */
    private void serve(Socket s){ ScheduledFuture<?> deadline; try{deadline=deadlines.schedule(()->closeSocket(s),10,TimeUnit.SECONDS); }catch(RejectedExecutionException stopped){closeSocket(s);sockets.remove(s);return;} try(Socket closeWhenDone=s){ InputStream in=s.getInputStream(); ByteArrayOutputStream request=new ByteArrayOutputStream(); int n=0; for(int b;request.size()<InBoardLanPolicy.HEADER_BYTES&&n<4;){if((b=in.read())<0)return;if(b>127||(b<32&&b!=13&&b!=10&&b!=9))throw new IOException("LAN_HTTP_BAD_REQUEST");request.write(b);if(b==((n&1)==0?13:10))n++;else if(b==13)n=1;else n=0;} if(n!=4)throw new IOException("LAN_HTTP_BAD_REQUEST"); String[] lines=new String(request.toByteArray(),StandardCharsets.US_ASCII).split("\r\n"); String[] req=lines[0].split(" ",-1); if(req.length!=3||!(req[2].equals("HTTP/1.1")||req[2].equals("HTTP/1.0"))){return;} boolean head=req[0].equals("HEAD"); if(!head&&!req[0].equals("GET")){response(s,405,"text/plain",new byte[0],false,null);return;} Map<String,String> headers=new HashMap<>(); for(int i=1;i<lines.length;i++){int c=lines[i].indexOf(':');if(c<1)throw new IOException("LAN_HTTP_BAD_HEADER");String k=lines[i].substring(0,c).toLowerCase(Locale.ROOT);if(!k.matches("[a-z0-9-]+")||headers.put(k,lines[i].substring(c+1).trim())!=null)throw new IOException("LAN_HTTP_BAD_HEADER");}
        // Requests whose Host matches no listed address at this port, that carry a body or that
        // fail the Origin check are closed without a reply.
        String host=headers.get("host"); if(host==null||addresses.stream().noneMatch(a->InBoardLanPolicy.authority(a,port()).equals(host))||headers.containsKey("transfer-encoding")||(headers.containsKey("content-length")&&!headers.get("content-length").equals("0"))){return;} if(!InBoardLanPolicy.validOrigin(headers.get("origin"),addresses,port())){return;}
        // The asset is read once just to learn its length, since Content-Length precedes the body.
        // Anything over 8388608 bytes is dropped without a reply.
        String path=req[1]; if(path.equals("/health")){response(s,200,"application/json; charset=utf-8",health.getBytes(StandardCharsets.UTF_8),head,host); return;} String assetPath; try{assetPath=InBoardLanPolicy.assetPath(path);}catch(Exception ignored){response(s,404,"text/plain",new byte[0],head,host); return;} byte[] buffer=new byte[32*1024]; long size=0; boolean tooLarge=false; try(InputStream probe=assets.open(assetPath)){for(int read;(read=probe.read(buffer))!=-1;) if((size+=read)>8388608L){tooLarge=true;break;}}catch(IOException missing){response(s,404,"text/plain",new byte[0],head,host); return;} if(tooLarge)return;
        // The asset is opened a second time to stream it. finally cancels the deadline and
        // untracks the socket, freeing one of the 16 slots.
        OutputStream out=s.getOutputStream(); out.write(headers(200,InBoardLanPolicy.mime(assetPath),size,host)); if(!head)try(InputStream asset=assets.open(assetPath)){for(int read;(read=asset.read(buffer))!=-1;)out.write(buffer,0,read);} }catch(IOException ignored){}finally{deadline.cancel(false);sockets.remove(s);} }
    private byte[] headers(int status,String type,long length,String host){String websocket=host==null?"'none'":"ws://"+host.substring(0,host.lastIndexOf(':')+1)+wsPort;return("HTTP/1.1 "+status+(status==200?" OK":status==405?" Method Not Allowed":" Not Found")+"\r\nContent-Type: "+type+"\r\nContent-Length: "+length+"\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nAllow: GET, HEAD\r\nContent-Security-Policy: default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src "+websocket+"; base-uri 'none'; form-action 'none'; frame-ancestors 'none'\r\n\r\n").getBytes(StandardCharsets.US_ASCII);}
    private void response(Socket s,int status,String type,byte[] body,boolean head,String host)throws IOException{OutputStream out=s.getOutputStream();out.write(headers(status,type,body.length,host));if(!head)out.write(body);}
    private static String jsonString(String value){StringBuilder b=new StringBuilder("\"");for(int i=0;i<value.length();i++){char c=value.charAt(i);if(c=='"'||c=='\\')b.append('\\').append(c);else if(c<32)b.append(String.format(Locale.ROOT,"\\u%04x",(int)c));else b.append(c);}return b.append('"').toString();}
    /**
     * Each step is caught separately so a failed shutdown still reaches close.
     */
    private static void closeSocket(Socket socket){try{socket.shutdownInput();}catch(IOException ignored){}try{socket.shutdownOutput();}catch(IOException ignored){}try{socket.close();}catch(IOException ignored){}}
    /**
     * shutdownNow drops queued serve tasks, whose sockets were already closed through the tracked
     * set.
     */
    @Override public void close(){synchronized(lifecycle){closed=true;for(Socket socket:sockets)closeSocket(socket);sockets.clear();workers.shutdownNow();deadlines.shutdownNow();}
        // The wait is skipped on the accept thread itself, which would otherwise wait on its own
        // countdown. On timeout or interrupt the server socket is closed here and an
        // IllegalStateException is thrown, with the interrupt flag restored.
        if(Thread.currentThread()!=accept)try{if(!listenerStopped.await(1,TimeUnit.SECONDS)){try{server.close();}catch(IOException ignored){}throw new IllegalStateException("LAN_HTTP_STOP_TIMEOUT");}}catch(InterruptedException interrupted){try{server.close();}catch(IOException ignored){}Thread.currentThread().interrupt();throw new IllegalStateException("LAN_HTTP_STOP_INTERRUPTED",interrupted);}}
    // rethrows any throwable unchanged, also checked ones
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{throw (T) thrown;}
}
