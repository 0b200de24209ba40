/*
 * Adds CORS headers to every response before passing the request on. They allow any origin, the
 * GET, POST, DELETE and OPTIONS methods, and the Content-Type and x-ssl-client-cn request headers.
 */
package net.dratenix.nojs.server.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Lets API clients of other origins call the API.
 */
public class CorsFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) res;
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, OPTIONS");
        resp.setHeader("Access-Control-Allow-Headers", "Content-Type, x-ssl-client-cn");
        // Every request, OPTIONS included, still goes down the chain; this filter writes no reply
        // of its own.
        chain.doFilter(req, res);
    }
}
