/*
 * Registers a servlet filter class with an embedded Tomcat context by creating a filter definition
 * and a matching URL mapping. Both are named after the class's simple name, which is how the
 * mapping refers to the definition.
 */
package net.dratenix.nojs.server.filters;

import org.apache.catalina.Context;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class Filters {

    private Filters() {
    }

    public static void add(Context staticContext, Class filterClass) {
        add(staticContext, filterClass, "/*");
    }

    public static void add(Context staticContext, Class filterClass, String urlPattern) {
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterClass(filterClass.getName());
        // For example, ApiAuthFilter yields the name "ApiAuthFilter", while Tomcat instantiates
        // the fully qualified name set above.
        filterDef.setFilterName(filterClass.getSimpleName());
        staticContext.addFilterDef(filterDef);

        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName(filterClass.getSimpleName());
        filterMap.addURLPattern(urlPattern);
        staticContext.addFilterMap(filterMap);
    }

}
