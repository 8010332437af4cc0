/*
 * Holds one session's registered modality endpoints, each reached either through a held HTTP
 * response or through a WebSocket, plus an SCXML state machine created for the session.
 * Registration, lookup and removal are synchronized on the context and share the modalities list,
 * while Trigger forwards incoming MMI events by name to the state machine.
 */
package ua.belriren;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.glassfish.grizzly.http.server.Response;
import org.java_websocket.WebSocket;
import org.w3c.dom.Element;

import ua.belriren.server.ResponseHandlerS;
import ua.belriren.statemachine.SCXMLStateMachine;

public class SessionContext {

    public enum ModalityType {

        HTTP, WEBSOCKET
    };

    ArrayList<Modality> modalities = new ArrayList<>();

    /**
     * Each session loads st.scxml from the process working directory as a file URI and hands
     * itself to the machine.
     */
    SCXMLStateMachine ssm = new SCXMLStateMachine("file:///" + Paths.get(System.getProperty("user.dir"), "st.scxml").toAbsolutePath().toString(), this);

    /**
     * HTTP entries fill modResponse and respHandler, WebSocket entries fill ws, and the other
     * fields stay null.
     */
    public class Modality {

        public String modalityName;
        public ModalityType modType;
        public Response modResponse;
        public ResponseHandlerS respHandler;
        public WebSocket ws;
    }

    public synchronized boolean isModalityAvailable(String modalityName) {
        for (int i = 0; i < modalities.size(); i++) {
            if (modalities.get(i).modalityName.equals(modalityName)) {
                return true;
            }
        }
        return false;
    }

// return all modalities registered under the given name
    public synchronized ArrayList<Modality> getResponseForModality(String modalityName) {
        // A fresh list is returned, so callers can iterate it after the lock is released without
        // seeing later additions or removals.
        ArrayList<Modality> r = new ArrayList<>();
        for (int i = 0; i < modalities.size(); i++) {
            if (modalities.get(i).modalityName.equals(modalityName)) {
                r.add(modalities.get(i));
            }
        }
        return r;
    }

    public synchronized Modality addResponse(String modalityName, Response response, ResponseHandlerS responseHandler) {
        Modality m = new Modality();
        m.modalityName = modalityName;
        m.modResponse = response;
        m.respHandler = responseHandler;
        m.modType = ModalityType.HTTP;
        modalities.add(m);
        return m;
    }

    public synchronized Modality addResponse(String modalityName, WebSocket ws) {
        Modality m = new Modality();
        m.modalityName = modalityName;
        m.ws = ws;
        m.modType = ModalityType.WEBSOCKET;
        modalities.add(m);
        return m;
    }

    public synchronized void removeResponse(String modalityName) {
        for (int i = 0; i < modalities.size(); i++) {
            if (modalities.get(i).modalityName.equals(modalityName)) {
                // Decrementing i after a removal re-checks the index that the next element shifted
                // into, so with adjacent matches at 0 and 1 both are removed.
                modalities.remove(i--);
            }
        }
    }

    public synchronized void removeModality(Modality m) {
        modalities.remove(m);
    }

    public synchronized void removeModalityWs(WebSocket ws) {
        for (int i = 0; i < modalities.size(); i++) {
            // The null check skips HTTP entries, which carry no socket.
            if (modalities.get(i).ws != null && modalities.get(i).ws.equals(ws)) {
                modalities.remove(i--);
            }
        }
    }

    /**
     * Not synchronized; events are matched case-insensitively on the prefixed node name, so
     * mmi:StartRequest calls startRequest and any other event is ignored, while state machine
     * exceptions are printed, not rethrown.
     */
    public void Trigger(String mmiEvent, Element el) {
        try {
            if (mmiEvent.equalsIgnoreCase("MMI:NEWCONTEXTREQUEST")) {
                ssm.newContextRequestH(el);
            } else if (mmiEvent.equalsIgnoreCase("MMI:STARTREQUEST")) {
                ssm.startRequest(el);
            } else if (mmiEvent.equalsIgnoreCase("MMI:EXTENSIONNOTIFICATION")) {
                ssm.extensionNotification(el);
            } else if (mmiEvent.equalsIgnoreCase("MMI:DONENOTIFICATION")) {
                ssm.doneNotification(el);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
