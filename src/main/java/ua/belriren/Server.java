package ua.belriren;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;

import ua.belriren.server.ResponseHandlerS;
import ua.belriren.server.TimeoutHandlerS;

/**
 * Starts the Interaction Manager: modalities connect over WebSocket on port 8005 or poll over
 * HTTP on port 8000, at /{session}/{modality}.
 */
public class Server {

    /**
     * How long an HTTP long poll waits, in milliseconds, before it is answered "RENEW".
     */
    static long pollTimeout = 30000;

    /**
     * @param args optionally the address (host:port) of the logging server that Wlogger reports to
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            Wlogger.address = args[0];
            Wlogger.ToLog = true;
        }
        final Hashtable<String, SessionContext> sessions = new Hashtable<>();

        final MMIWebSocketServer wsServer = new MMIWebSocketServer(8005, sessions);
        // a restarted IM binds again while the last run's closed connections linger
        wsServer.setReuseAddr(true);
        wsServer.start();

        HttpServer httpServer = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://0.0.0.0:8000/"));
        httpServer.getServerConfiguration().addHttpHandler(new HttpHandler() {
            @Override
            public void service(Request request, Response response) throws Exception {
                String[] urlsplit = request.getRequestURI().split("[/]+");
                if (urlsplit.length < 2) {
                    response.sendError(400);
                    return;
                }
                String sessionName = urlsplit[urlsplit.length - 2];
                String modalityName = urlsplit[urlsplit.length - 1];

                if (request.getMethod() == Method.POST) {
                    wsServer.handleMMI(sessionName, new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    response.getWriter().write("OK");
                    return;
                }

                // long poll: answered by the next message the IM sends to this modality
                SessionContext sc = sessions.computeIfAbsent(sessionName, k -> new SessionContext());
                ResponseHandlerS rh = new ResponseHandlerS();
                rh.setSessionContext(sc);
                response.suspend(pollTimeout, TimeUnit.MILLISECONDS, rh, new TimeoutHandlerS(rh));
                // the dispatcher looks modalities up under this lock: the handler knows its modality first
                synchronized (sc) {
                    rh.setModality(sc.addResponse(modalityName, response, rh));
                }
            }
        }, "/");
        System.out.println("HTTP Server is running ...");

        Thread.currentThread().join();
    }
}
