/*
 * Lets Jersey's container lookup build a GrizzlyHttpContainer when it is asked for either
 * Grizzly's HttpHandler type or GrizzlyHttpContainer itself.
 */
package org.glassfish.jersey.grizzly2.httpserver;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.jersey.internal.ProcessingException;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.spi.ContainerProvider;

public class GrizzlyHttpContainerProvider implements ContainerProvider {

    @Override
    public <T> T createContainer(Class<T> type, ApplicationHandler application) throws ProcessingException {
        if (HttpHandler.class == type || GrizzlyHttpContainer.class == type) {
            return type.cast(new GrizzlyHttpContainer(application));
        }
        // Any other requested type yields null, meaning this provider does not handle it.
        return null;
    }
}
