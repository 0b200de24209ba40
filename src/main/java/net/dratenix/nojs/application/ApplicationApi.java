/*
 * JAX-RS application mapped at the root path that serves a fixed set of REST controllers plus the
 * Swagger OpenAPI resources. All of them are created once in the constructor and returned as
 * singletons, so the same instances handle every request.
 */
package net.dratenix.nojs.application;

import io.swagger.v3.jaxrs2.integration.resources.AcceptHeaderOpenApiResource;
import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;

import jakarta.servlet.ServletConfig;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;

import java.util.HashSet;
import java.util.Set;

import net.dratenix.nojs.rest.api.AdminApiController;
import net.dratenix.nojs.rest.api.ContentController;
import net.dratenix.nojs.rest.api.FileController;
import net.dratenix.nojs.rest.api.SurveyApiController;

@ApplicationPath("/")
public class ApplicationApi extends Application  {

    private Set<Object> singletons = new HashSet<Object>();

    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }

    public ApplicationApi(@Context ServletConfig servletConfig) {
        singletons.add(new ContentController());
        singletons.add(new FileController());
        singletons.add(new SurveyApiController());
        singletons.add(new AdminApiController());

        setupSwagger();
    }

    /**
     * Adds the OpenAPI resources to the same set, so the API description is served alongside the
     * controllers.
     */
    private void setupSwagger() {
        singletons.add(new OpenApiResource());
        singletons.add(new AcceptHeaderOpenApiResource());
    }

}
