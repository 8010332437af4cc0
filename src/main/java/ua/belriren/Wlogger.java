/*
 * Reports each MMI event to an HTTP logging endpoint with a GET request when ToLog is on, and logs
 * URL and I/O failures locally instead of throwing them.
 */
package ua.belriren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Wlogger {

    public static String address = "localhost";
    /**
     * Off by default, so send does nothing until a caller sets it; both fields are mutable statics
     * shared by every caller.
     */
    public static Boolean ToLog = false;

    public static void send(String type, String from, String to) {
        try {
            if (ToLog) {
                URLConnection conn = new URL("http://" + address + "/log/" + type + "/" + from + "/" + to).openConnection();

                // The one-second limit covers connecting only; no read timeout is set here.
                conn.setConnectTimeout(1000);
                conn.setDoOutput(false);

                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                        conn.getInputStream()))) {
                    String inputLine;
                    // The body is drained to complete the request, and its content is unused.
                    while ((inputLine = in.readLine()) != null) {
                        // response body is read and discarded
                    }
                }
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(Wlogger.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Wlogger.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
