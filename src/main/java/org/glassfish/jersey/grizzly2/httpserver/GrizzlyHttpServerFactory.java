/*
 * Builds and starts a Grizzly HttpServer with one network listener, optionally secured, that
 * serves a Jersey application. Each public overload turns its input into a GrizzlyHttpContainer,
 * either through ContainerFactory from a ResourceConfig or directly from an ApplicationHandler,
 * and passes it to one private method. That method derives host and port from the URI, configures
 * the listener, mounts the container at the URI path and starts the server before returning it.
 */
package org.glassfish.jersey.grizzly2.httpserver;

import java.io.IOException;
import java.net.URI;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.internal.ProcessingException;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 *
 * Factory that creates channel based Grizzly HTTP server.
 */
public class GrizzlyHttpServerFactory {

    /**
     * Create HTTP server that uses {@link org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer Java API} supplied
     * {@link ResourceConfig resource configuration}.
     *
     * @param uri HTTP server base URI.
     * @param config resource configuration.
     * @return new HTTP server instance that was started.
     */
    public static HttpServer createHttpServer(URI uri, ResourceConfig config) throws ProcessingException {
        return
            createHttpServer(uri, ContainerFactory.createContainer(GrizzlyHttpContainer.class, config), false, null);
    }

    public static HttpServer createHttpServer(URI uri, ApplicationHandler appHandler) throws ProcessingException {
        return
            createHttpServer(uri, new GrizzlyHttpContainer(appHandler), false, null);
    }

    /**
     * Passes a null container, so the server starts with a listener but no Jersey handler mounted.
     */
    public static HttpServer createHttpServer(URI uri) throws ProcessingException {
        return
            createHttpServer(uri, (GrizzlyHttpContainer) null, false, null);
    }

    public static HttpServer createHttpServer(URI uri,
                                              ResourceConfig configuration,
                                              boolean secure,
                                              SSLEngineConfigurator sslEngineConfigurator) {
        return
            createHttpServer(uri,
                             ContainerFactory.createContainer(GrizzlyHttpContainer.class, configuration),
                             secure,
                             sslEngineConfigurator);
    }

    public static HttpServer createHttpServer(URI uri,
                                              ApplicationHandler appHandler,
                                              boolean secure,
                                              SSLEngineConfigurator sslEngineConfigurator) {
        return createHttpServer(uri, new GrizzlyHttpContainer(appHandler), secure, sslEngineConfigurator);
    }

    private static HttpServer createHttpServer(URI uri, GrizzlyHttpContainer handler, boolean secure,
                                               SSLEngineConfigurator sslEngineConfigurator)
            throws ProcessingException {

        String host = (uri.getHost() == null) ? "0.0.0.0" : uri.getHost();
        int port = (uri.getPort() == -1) ? 80 : uri.getPort();

        final HttpServer server = new HttpServer();
        final NetworkListener listener = new NetworkListener("grizzly", host, port);
        // Secure mode and the SSL configuration are set independently, and a null configurator
        // leaves the listener's default SSL setup untouched.
        listener.setSecure(secure);
        if(sslEngineConfigurator != null) {
            listener.setSSLEngineConfig(sslEngineConfigurator);
        }
        server.addListener(listener);

        final ServerConfiguration config = server.getServerConfiguration();

        if (handler != null) {
            config.addHttpHandler(handler, uri.getPath());
        }
        // TRACE requests are handed to the handler rather than answered by Grizzly itself.
        config.setPassTraceRequest(true);

        try {
            server.start();
        } catch (IOException ex) {
            // A startup I/O failure, such as a port already in use, is rethrown as Jersey's
            // ProcessingException.
            throw new ProcessingException("IOException thrown when trying to start grizzly server", ex);
        }

        return server;
    }

    /**
     * The private constructor leaves only the static factory methods usable.
     */
    private GrizzlyHttpServerFactory() {
    }
}
