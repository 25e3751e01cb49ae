/*
 * Stand-in for the app's HTTP server: a plain JDK HTTP server on 127.0.0.1:1987 under /photoFirend/,
 * keeping its records in memory (Store). Servlets are public methods named as the servlet, one class
 * per area (AREAS); images are served from the bytes that uploads stored (Files).
 */
package photoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final int PORT = 1987;
    static final String ROOT = "/photoFirend/";
    /** The areas whose public methods answer servlet calls, tried in this order. */
    static final String[] AREAS = {"Accounts", "Profiles", "Friends", "Events", "EventSearch", "Photos", "SignIns", "SignInTalk"};
    private static HttpServer server;

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server on " + address().getHostAddress() + ":" + PORT + ROOT);
    }

    /** Starts the server once; returns false when the port is already taken (a server is running). */
    public static synchronized boolean start() throws IOException {
        if (server != null) {
            return true;
        }
        try {
            // the address the app's server name resolves to (stubs/hosts: 127.0.0.1)
            server = HttpServer.create(new InetSocketAddress(address(), PORT), 50);
        } catch (BindException e) {
            return false;
        }
        server.createContext(ROOT, StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return true;
    }

    private static InetAddress address() {
        try {
            return InetAddress.getByName("photoserver.example");
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            String path = exchange.getRequestURI().getRawPath().substring(ROOT.length());
            if (path.startsWith("servlet/")) {
                String reply = dispatch(path.substring("servlet/".length()), request);
                if (reply == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                byte[] image = Files.get(java.net.URLDecoder.decode(path, StandardCharsets.UTF_8));
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    static String dispatch(String servlet, Request request) {
        for (Method method : methods(servlet)) {
            try {
                Object reply = method.invoke(null, request);
                if (reply != null) {
                    return reply.toString();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
        }
        return null;
    }

    private static List<Method> methods(String servlet) {
        List<Method> found = new ArrayList<>();
        for (String area : AREAS) {
            try {
                found.add(Class.forName("photoserver." + area).getMethod(servlet, Request.class));
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // this area does not answer that servlet
            }
        }
        return found;
    }

    /** One write with a Content-Length: the client reads the reply with a single read. */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
