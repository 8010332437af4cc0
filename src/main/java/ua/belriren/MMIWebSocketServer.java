/*
 * Runs a WebSocket server through which modalities join named sessions and send MMI lifecycle
 * events as XML. A client's resource path names the session and the modality in its last two
 * segments. On open the socket is registered with that session's SessionContext in the shared
 * table, and on close it is removed. Each text message is parsed and pretty-printed for the
 * console, then handed on a new thread to the session, whose state machine reacts to the event
 * type.
 */
package ua.belriren;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MMIWebSocketServer extends WebSocketServer {

    /**
     * Session table shared with whoever constructed the server; Hashtable makes single get and put
     * calls synchronized.
     */
    final Hashtable<String, SessionContext> sessions;

    public MMIWebSocketServer(int port, Hashtable<String, SessionContext> sessions) throws UnknownHostException {
        super(new InetSocketAddress(port));
        this.sessions = sessions;
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        // Splitting on runs of slashes turns /room1/voice into ["", "room1", "voice"], so the last
        // two entries are session room1 and modality voice; shorter paths are refused.
        String[] urlsplit = ws.getResourceDescriptor().split("[/]+");
        if (urlsplit.length < 2) {
            ws.close(CloseFrame.POLICY_VALIDATION);
            return;
        }
        String sessionName = urlsplit[urlsplit.length - 2];
        String modalityName = urlsplit[urlsplit.length - 1];

        // computeIfAbsent creates the session on first use, and a later socket with the same
        // modality name is added as a further entry, not a replacement.
        sessions.computeIfAbsent(sessionName, k -> new SessionContext()).addResponse(modalityName, ws);
        ws.send("OK");
    }

    @Override
    public void onClose(WebSocket ws, int i, String string, boolean bln) {
        String[] urlsplit = ws.getResourceDescriptor().split("[/]+");
        if (urlsplit.length < 2) {
            return;
        }
        String sessionName = urlsplit[urlsplit.length - 2];

        if (sessions.containsKey(sessionName)) {
            // Removes every entry of this session that holds this socket; the session itself stays
            // in the table even when it is empty.
            sessions.get(sessionName).removeModalityWs(ws);
        }
        System.out.println("Closed Mod: " + sessionName);
    }

    @Override
    public void onMessage(WebSocket ws, String string) {
        String[] urlsplit = ws.getResourceDescriptor().split("[/]+");
        if (urlsplit.length < 2) {
            return;
        }
        final String sessionName = urlsplit[urlsplit.length - 2];

        // The session name comes from the socket's own path, so the content of the message does
        // not choose which session receives the event.
        handleMMI(sessionName, string);
    }

    @Override
    public void onError(WebSocket ws, Exception excptn) {
        System.out.println("err" + excptn.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("Websocket Server is running ...");
    }

    public void handleMMI(String sessionName, String st) {
        try {
            InputStream targetStream = new ByteArrayInputStream(st.getBytes());

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // MMI messages carry no DTD; refuse doctypes to block external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final Document xmlDoc = dbf.newDocumentBuilder().parse(targetStream);

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.METHOD, "xml");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            // Only the root element is serialized, and with no declaration and two-space
            // indentation it gives a readable copy for the console.
            DOMSource source = new DOMSource(xmlDoc.getDocumentElement());
            trans.transform(source, result);

            final String xmlString = sw.toString();

            // Parsing and formatting run on the socket thread, so their exceptions reach the catch
            // below; the event dispatch runs on a new thread per message, outside that catch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // the last element child of mmi:mmi is the lifecycle event
                    Node n = null;
                    for (int i = 0; i < xmlDoc.getElementsByTagName("mmi:mmi").item(0).getChildNodes().getLength(); i++) {
                        if (xmlDoc.getElementsByTagName("mmi:mmi").item(0).getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
                            n = xmlDoc.getElementsByTagName("mmi:mmi").item(0).getChildNodes().item(i);
                        }
                    }
                    // n keeps the last element child seen, because the type test skips text and
                    // whitespace nodes; for an mmi:mmi holding one mmi:StartRequest child, n is
                    // that request.
                    Element el = (Element) n;

                    String origem = el.getAttribute("mmi:source");
                    String destination = el.getAttribute("mmi:target");
                    // The node name keeps its prefix, as in mmi:StartRequest, which is the form
                    // that SessionContext.Trigger compares against.
                    String mmiEvent = el.getNodeName();

                    System.out.println("--------------------------RECEIVED--------------------------------");
                    System.out.println(xmlString);
                    System.out.println("MMI Lifecycle: " + mmiEvent + "; SOURCE: " + origem + "; TARGET: " + destination);
                    Wlogger.send(mmiEvent, origem, destination);

                    sessions.get(sessionName).Trigger(mmiEvent, el);
                }
            }).start();
        } catch (Exception ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
