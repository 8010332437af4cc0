/*
 * On a timeout, marks the shared ResponseHandlerS as cancelled and resumes the response, so its
 * completed method replies RENEW.
 */
package ua.belriren.server;

import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.server.TimeoutHandler;

public class TimeoutHandlerS implements TimeoutHandler{
ResponseHandlerS rh;
    public TimeoutHandlerS(ResponseHandlerS rh) {
        this.rh = rh;
    }

    @Override
    public boolean onTimeout(Response rspns) {
        rh.setWasCanceled(true);
        rspns.resume();
        return true;
    }
}
