/*
 * Builds and starts a VeltazaFoundation server. The initialize method registers service packages,
 * resolves the public and platform URLs into ProfoundConfiguration, sets the Swagger host and then
 * wakes Redis and the database, and start runs initialize before server.start.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.VeltazaFoundation;
import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.integrations.HerokuUtil;
import cc.veltaza.foundation.integrations.RedisUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives a standard way to get a platform server container up and running.
 */
public class ProfoundServer {

	public static void main(String[] args) throws Exception {

		start();

	}

	public static void start(VeltazaFoundation server) throws Exception {

		initialize(server);

		server.start();

	}

	public static void start() throws Exception {

		VeltazaFoundation server = new VeltazaFoundation();

		initialize(server);

		server.start();

	}

	public static void initialize(VeltazaFoundation server) {

		// Application packages set in ProfoundConfiguration are registered before the built-in
		// providers and services.
		for (String servicePackage : ProfoundConfiguration.servicePackages) {

			server.addServicePackage(servicePackage);

		}

		server.addServicePackage("cc.veltaza.platform.providers");
		server.addServicePackage("cc.veltaza.platform.services");

		ProfoundConfiguration.publicUrl = StringUtils.defaultIfEmpty(ProfoundConfiguration.publicUrl, System.getenv("PUBLIC_URL"));
		ProfoundConfiguration.platformUrl = StringUtils.defaultIfEmpty(ProfoundConfiguration.platformUrl, System.getenv("PLATFORM_URL"));

		ProfoundConfiguration.publicUrl = StringUtils.defaultIfEmpty(ProfoundConfiguration.publicUrl, HerokuUtil.getHerokuAppUrl());
		ProfoundConfiguration.platformUrl = StringUtils.defaultIfEmpty(ProfoundConfiguration.platformUrl, HerokuUtil.getHerokuAppUrl());

		ProfoundConfiguration.platformUrl = StringUtils.defaultIfEmpty(ProfoundConfiguration.platformUrl, ProfoundConfiguration.publicUrl);

		server.setSwaggerHost(StringUtils.removeEnd(ProfoundConfiguration.platformUrl, "/"));

		RedisUtil.wake();
		DatabaseUtil.wake();

	}

}
