/*
 * JAX-RS application for the web pages. Its constructor instantiates each web controller once and
 * exposes them through getSingletons, so every request is handled by those shared instances. One
 * controller is looked up by class name at runtime instead of being referenced directly, and a
 * failure to create it is caught.
 */
package net.dratenix.nojs.application;

import jakarta.servlet.ServletConfig;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;

import java.util.HashSet;
import java.util.Set;

import net.dratenix.nojs.rest.web.AdminWebController;
import net.dratenix.nojs.rest.web.ContactController;
import net.dratenix.nojs.rest.web.CrmController;
import net.dratenix.nojs.rest.web.GalleryController;
import net.dratenix.nojs.rest.web.LoginController;
import net.dratenix.nojs.rest.web.MailingListController;
import net.dratenix.nojs.rest.web.MainController;
import net.dratenix.nojs.rest.web.PasswordController;
import net.dratenix.nojs.rest.web.ProjectController;
import net.dratenix.nojs.rest.web.ResourcesEndpoint;
import net.dratenix.nojs.rest.web.RssController;
import net.dratenix.nojs.rest.web.SelfProvisioningController;
import net.dratenix.nojs.rest.web.StaticController;

public class ApplicationWeb extends Application  {

    private Set<Object> singletons = new HashSet<Object>();

    @Override
    public Set<Object> getSingletons() {
        // Returns the same mutable set that the constructor filled, not a copy.
        return singletons;
    }

    public ApplicationWeb(@Context ServletConfig servletConfig) {
        singletons.add(new MainController());
        singletons.add(new LoginController());
        singletons.add(new ResourcesEndpoint());
        singletons.add(new RssController());
        singletons.add(new CrmController());
        singletons.add(new SelfProvisioningController());
        singletons.add(new PasswordController());
        singletons.add(new MailingListController());
        singletons.add(new ContactController());
        singletons.add(new GalleryController());
        singletons.add(new AdminWebController());
        singletons.add(new StaticController());
        singletons.add(new ProjectController());

        // Optional controller, loaded by name
        try {
            // Reflection needs an accessible no-argument constructor; if the class is missing or
            // construction fails, the stack trace is printed and the constructor finishes without
            // that controller.
            singletons.add(Class.forName("net.dratenix.nojs.rest.web.SurveyController").getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
