/*
 * Runs Server.main on a daemon thread and talks to it as modalities would: over WebSocket on port
 * 8005, and by HTTP POST and long poll on port 8000. A JDK HttpServer on a free port acts as the
 * logging server and records each request path in logged. Tests build MMI XML with mmi() and send
 * it. They read replies from a Modality's queue or from a poll future, and pull attributes out
 * with a regex. All tests share the one running IM, so each uses its own session name.
 */
package ua.belriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the Interaction Manager started through Server.main, as modalities would.
 */
public class ServerTest {

    static final HttpClient client = HttpClient.newHttpClient();
    /** Paths of the GETs that reached the logging server. */
    static final List<String> logged = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 gives a free port. Its number is handed to Server.main as host:port, which turns
        // on Wlogger reporting.
        HttpServer logServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        logServer.createContext("/", exchange -> {
            logged.add(exchange.getRequestURI().getPath());
            // Length -1 sends an empty body; only the recorded path matters.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        logServer.start();
        // Set before main starts, so long polls here end after 2 s instead of 30 s. The RENEW test
        // depends on this to finish inside its 10 s wait.
        Server.pollTimeout = 2000;
        Thread main = new Thread(() -> {
            try {
                Server.main(new String[] {"localhost:" + logServer.getAddress().getPort()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Server.main joins its own thread forever. Making that thread a daemon lets the JVM exit
        // once the tests finish.
        main.setDaemon(true);
        main.start();
        // Waits until both ports accept connections. Each port gets up to 102 attempts, 100 ms
        // apart (about 10 s), before the last connect failure is rethrown.
        for (int port : new int[] {8005, 8000}) {
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("localhost", port)) {
                    break;
                } catch (Exception e) {
                    if (i > 100) throw e;
                    Thread.sleep(100);
                }
            }
        }
    }

    /** A WebSocket modality that keeps every text message it gets, and the close code. */
    static class Modality implements WebSocket.Listener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * onText may deliver one message in several fragments. part collects them until last is
         * true, so messages only ever holds whole messages.
         */
        final StringBuilder part = new StringBuilder();
        WebSocket ws;

        static Modality open(String path) {
            Modality m = new Modality();
            m.ws = client.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:8005" + path), m).join();
            return m;
        }

        /** Opens path and takes the IM's greeting. */
        static Modality joined(String path) throws InterruptedException {
            Modality m = open(path);
            assertEquals("OK", m.next());
            return m;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                messages.add(part.toString());
                part.setLength(0);
            }
            // Asks for the next frame. Without this the listener would get no further onText calls
            // after the first.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        /**
         * Waits up to 10 s and fails the test with "no message" rather than returning null.
         */
        String next() throws InterruptedException {
            String m = messages.poll(10, TimeUnit.SECONDS);
            assertTrue("no message", m != null);
            return m;
        }

        void send(String mmi) {
            ws.sendText(mmi, true).join();
        }
    }

    /**
     * Wraps one MMI event element in the mmi root, using the MMI architecture namespace.
     * attributes is pasted in as raw text, so callers quote the values themselves, and data
     * becomes the element body. For example, mmi("startRequest", "mmi:source=\"ASR\"", "") gives
     * <mmi:mmi ...><mmi:startRequest mmi:source="ASR"></mmi:startRequest></mmi:mmi>.
     */
    static String mmi(String event, String attributes, String data) {
        return "<mmi:mmi xmlns:mmi=\"http://www.w3.org/2008/04/mmi-arch\" mmi:version=\"1.0\"><mmi:" + event + " "
                + attributes + ">" + data + "</mmi:" + event + "></mmi:mmi>";
    }

    /**
     * Returns the value of the first name="..." found by regex, not by an XML parser. name is used
     * as part of the pattern, and a value cannot contain a double quote. Fails the test if there
     * is no match.
     */
    static String attribute(String name, String xml) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(name + " in " + xml, m.find());
        return m.group(1);
    }

    /**
     * Joins session as ASR and sends a newContextRequest to IM. It checks that the response has
     * status success, echoes requestId and targets ASR, then returns its contextId.
     */
    static String contextIdFor(String session, String requestId) throws Exception {
        Modality asr = Modality.joined("/" + session + "/ASR");
        asr.send(mmi("newContextRequest", "mmi:source=\"ASR\" mmi:target=\"IM\" mmi:requestId=\"" + requestId + "\"", ""));
        String reply = asr.next();
        assertTrue(reply, reply.contains("<mmi:newContextResponse"));
        assertEquals("success", attribute("mmi:status", reply));
        assertEquals(requestId, attribute("mmi:requestId", reply));
        assertEquals("ASR", attribute("mmi:target", reply));
        return attribute("mmi:contextId", reply);
    }

    @Test
    public void modalityIsGreetedAndRootPathIsRefused() throws Exception {
        assertEquals("OK", Modality.open("/s0/ASR").next());
        // A path without session and modality is closed by the IM with 1008, the WebSocket
        // policy-violation code.
        assertEquals(1008, (int) Modality.open("/").closed.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void newContextRequestGetsAContextOfItsOwn() throws Exception {
        assertNotEquals(contextIdFor("s1", "req-1"), contextIdFor("s1b", "req-2"));
    }

    @Test
    public void messagesAreLoggedWhenALoggerIsGiven() throws Exception {
        // logged is shared by all tests, so it is cleared first. The expected paths have the form
        // /log/{event}/{source}/{target}.
        logged.clear();
        contextIdFor("s7", "req-7");
        assertTrue(logged.toString(), logged.contains("/log/mmi:newContextRequest/ASR/IM"));
        assertTrue(logged.toString(), logged.contains("/log/mmi:newContextResponse/IM/ASR"));
    }

    @Test
    public void startRequestIsAnsweredAndForwardedToTarget() throws Exception {
        // ASR and TTS open a new session one right after the other: both must be reached
        Modality asr = Modality.joined("/s3/ASR");
        Modality tts = Modality.joined("/s3/TTS");
        String start = "mmi:source=\"ASR\" mmi:target=\"TTS\" mmi:context=\"ctx-9\" mmi:requestId=\"req-3\"";

        asr.send(mmi("startRequest", start,
                "<mmi:data><emma:emma xmlns:emma=\"http://www.w3.org/2003/04/emma\" version=\"1.0\">"
                + "<emma:interpretation emma:tokens=\"hello\"/></emma:emma></mmi:data>"));
        String response = asr.next();
        assertTrue(response, response.contains("<mmi:startResponse"));
        assertEquals("req-3", attribute("mmi:requestId", response));
        String request = tts.next();
        assertTrue(request, request.contains("<mmi:startRequest"));
        assertTrue(request, request.contains("emma:tokens=\"hello\""));

        asr.send(mmi("startRequest", start, "<mmi:data>hello there</mmi:data>"));
        assertTrue(asr.next().contains("<mmi:startResponse"));
        request = tts.next();
        assertTrue(request, request.contains("<mmi:startRequest"));
        // Plain-text data, with no EMMA, reaches TTS as the mmi:href attribute of the forwarded
        // request.
        assertEquals("hello there", attribute("mmi:href", request));

        // no content at all: still answered and forwarded
        asr.send(mmi("startRequest", start, ""));
        assertTrue(asr.next().contains("<mmi:startResponse"));
        assertTrue(tts.next().contains("<mmi:startRequest"));
    }

    @Test
    public void extensionNotificationReachesTarget() throws Exception {
        Modality asr = Modality.joined("/s4/ASR");
        Modality gui = Modality.joined("/s4/GUI");
        asr.send(mmi("extensionNotification",
                "mmi:source=\"ASR\" mmi:target=\"GUI\" mmi:context=\"ctx-9\" mmi:requestId=\"req-4\" mmi:name=\"cmd\"",
                "<mmi:data>open menu</mmi:data>"));
        String notification = gui.next();
        assertTrue(notification, notification.contains("<mmi:extensionNotification"));
        assertEquals("cmd", attribute("mmi:name", notification));
        assertTrue(notification, notification.contains("open menu"));
    }

    /**
     * Sends the GET asynchronously, then sleeps 500 ms so the server has suspended and registered
     * the response before the caller goes on to POST.
     */
    static CompletableFuture<HttpResponse<String>> poll(String path) throws Exception {
        CompletableFuture<HttpResponse<String>> poll = client.sendAsync(
                HttpRequest.newBuilder(URI.create("http://localhost:8000" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
        Thread.sleep(500);
        return poll;
    }

    static String post(String path, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:8000" + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void longPollGetsTheReplyToAPost() throws Exception {
        // The poll and the post name the same session and modality, so the newContextResponse sent
        // to GUI completes the suspended GET.
        CompletableFuture<HttpResponse<String>> poll = poll("/s2/GUI");
        assertEquals("OK", post("/s2/GUI",
                mmi("newContextRequest", "mmi:source=\"GUI\" mmi:target=\"IM\" mmi:requestId=\"req-5\"", "")));
        String reply = poll.get(10, TimeUnit.SECONDS).body();
        assertTrue(reply, reply.contains("<mmi:newContextResponse"));
        assertEquals("req-5", attribute("mmi:requestId", reply));
    }

    @Test
    public void longPollWithNothingToReceiveIsRenewed() throws Exception {
        CompletableFuture<HttpResponse<String>> poll = poll("/s5/GUI");
        // The cut-off message is still answered OK. No reply is sent to GUI, so the suspended GET
        // ends at pollTimeout (2 s here) with RENEW.
        assertEquals("OK", post("/s5/GUI", "<mmi:mmi><mmi:newContextRequest"));
        assertEquals("RENEW", poll.get(10, TimeUnit.SECONDS).body());
        // The root URI splits into fewer than two parts, so the handler answers 400.
        assertEquals(400, client.send(HttpRequest.newBuilder(URI.create("http://localhost:8000/")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
