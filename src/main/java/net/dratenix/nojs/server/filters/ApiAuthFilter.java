/*
 * Lets a request through only when the account resolved from the client certificate common name
 * belongs to the self-provisioning role. doFilter reads the x-ssl-client-cn header and resolves it
 * to an Account through ApiAuth. It stores the path, method, role and account as request
 * attributes for later handlers. It then compares the account's role id with the one LoginService
 * gives for ROLE_NAME before passing the request down the chain.
 */
package net.dratenix.nojs.server.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;
import net.dratenix.shape.iam.middleware.ApiAuth;

public class ApiAuthFilter implements Filter {

    public static final String ROLE_NAME = "role-self-provisioning";


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }


    @Override
    public void destroy() {

    }


    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) res;
        String token = ((HttpServletRequest) req).getHeader("x-ssl-client-cn");

        Account account = ApiAuth.resolveCN(token);

        String requestPath = ((HttpServletRequest) req).getServletPath();
        String requestMethod = ((HttpServletRequest) req).getMethod();

        req.setAttribute("REQUEST-PATH", requestPath);
        req.setAttribute("REQUEST-METHOD", requestMethod);
        req.setAttribute("current-role", ROLE_NAME);
        req.setAttribute("current-account", account);

        // The role id is looked up by name on every request.
        String roleId = LoginService.INSTANCE.resolveRoleId(ROLE_NAME);

        //We accept only requests of users that belong to the roleId role.
        if (!account.idRole.equals(roleId)) {
            // An Error rather than a ServletException propagates out of doFilter, so the request
            // never reaches the rest of the chain.
            throw new IllegalAccessError();
        }

        chain.doFilter(req, resp);
    }

}
