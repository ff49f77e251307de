/*
 * Resolves the injectable value named "sessionToken" to the request property that
 * SecurityContextFilter stores, or null if it was never set.
 */
package cc.veltaza.platform.providers;

import java.util.function.Function;

import javax.inject.Named;

import org.glassfish.jersey.server.ContainerRequest;

@Named("sessionToken")
public class SessionTokenProvider implements Function<ContainerRequest, Object> {

    @Override
    public Object apply(ContainerRequest containerRequest) {
        return containerRequest.getProperty("sessionToken");
    }
}
