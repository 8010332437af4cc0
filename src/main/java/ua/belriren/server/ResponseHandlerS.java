/*
 * Writes the reply of a suspended Grizzly HTTP response once it is resumed and completed. The
 * reply text, modality and session context are set through the setters before the response is
 * resumed. If the timeout handler has marked the response as cancelled, the fixed text RENEW is
 * sent instead.
 */
package ua.belriren.server;

import java.io.IOException;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.http.server.Response;

import ua.belriren.SessionContext;

/**
 * Response handler for the outgoing request.
 */

public class ResponseHandlerS implements CompletionHandler<Response> {

    private boolean wasCanceled;
    private String response="";
    private SessionContext.Modality modality;
    private SessionContext sc;
    
    public void setWasCanceled(boolean wasCanceled) {
        this.wasCanceled = wasCanceled;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setModality(SessionContext.Modality modality) {
        this.modality = modality;
    }

    public void setSessionContext(SessionContext sc) {
        this.sc = sc;
    }
    
    public ResponseHandlerS() {
        wasCanceled = false;
    }
    @Override
    public void cancelled() {

    }

    @Override
    public void failed(final Throwable throwable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void completed(final Response rsp) {
        // The swap comes before the length is set, so the header matches the text that is written.
        if(wasCanceled) response="RENEW";
        rsp.setContentType("text/plain");
        rsp.setContentLength(response.length());
        try {
            rsp.getWriter().write(response);
        } catch (IOException ex) {

        }
        // sc is read only when a modality was set, so the two must be supplied together.
        if(modality!=null)
            sc.removeModality(modality);
    }

    @Override
    public void updated(final Response rsp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
