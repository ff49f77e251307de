package cc.veltaza.platform.providers;

import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;

/**
 * 	All RolesAllowedDynamicFeature functionality is implemented in the parent class. This class simply makes it active
 */
@Provider
public class RolesAllowedDynamicFeatureBinding extends RolesAllowedDynamicFeature {

}
