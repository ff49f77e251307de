package cc.veltaza.foundation;

import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * An embedded Jetty server running Jersey over the registered packages, with JSON through
 * Jackson, on the port from PORT (8080 when unset). GET /openapi.json (or .yaml) describes the
 * packages' services, with the Swagger host as the server.
 */
public class VeltazaFoundation {

	List<String> servicePackages = new ArrayList<>();

	String swaggerHost;

	Server server;

	public void addServicePackage(String servicePackage) {
		servicePackages.add(servicePackage);
	}

	/**
	 * The public host that API descriptions name.
	 */
	public void setSwaggerHost(String swaggerHost) {
		this.swaggerHost = swaggerHost;
	}

	public void start() throws Exception {
		ResourceConfig config = new ResourceConfig()
				.packages(servicePackages.toArray(new String[0]))
				.register(JacksonFeature.class);
		OpenAPI api = new OpenAPI();
		if (StringUtils.isNotBlank(swaggerHost)) {
			api.addServersItem(new io.swagger.v3.oas.models.servers.Server().url(swaggerHost));
		}
		config.register(new OpenApiResource().openApiConfiguration(new SwaggerConfiguration().openAPI(api)
				.resourcePackages(new HashSet<>(servicePackages))));

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");

		server = new Server(Integer.parseInt(StringUtils.defaultIfBlank(System.getenv("PORT"), "8080")));
		server.setHandler(context);
		server.start();
	}

}
