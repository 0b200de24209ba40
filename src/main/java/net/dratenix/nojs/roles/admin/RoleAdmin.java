/*
 * A runtime-retained JAX-RS name-binding marker for resource classes and methods, so that filters
 * or interceptors carrying the same annotation apply only to them.
 */
package net.dratenix.nojs.roles.admin;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RoleAdmin {
}
