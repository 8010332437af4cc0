/*
 * Checks that createHttpServer, given a URI and a Jersey ResourceConfig, starts a Grizzly server
 * that serves a JAX-RS resource, and that stop releases the port. The test picks a free port and
 * sends one GET to the Hello resource. It stops the server in a finally block, then expects a
 * plain socket connect to be refused.
 */
package org.glassfish.jersey.grizzly2.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.Test;

public class GrizzlyHttpServerFactoryTest {

    @Path("hello")
    public static class Hello {
        @GET
        public String get() {
            return "hello";
        }
    }

    @Test
    public void servesAResourceConfigUntilStopped() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so the Grizzly
        // server can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(
                URI.create("http://localhost:" + port + "/"), new ResourceConfig(Hello.class));
        try {
            assertEquals("hello", HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/hello")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
        } finally {
            server.stop();
        }
        // A ConnectException is the passing case here. A connect that succeeds means the listener
        // outlived stop.
        try (Socket s = new Socket("localhost", port)) {
            fail("still listening after stop");
        } catch (ConnectException expected) {
        }
    }
}
