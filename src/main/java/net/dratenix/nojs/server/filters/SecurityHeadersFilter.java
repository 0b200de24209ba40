/*
 * Sets four response headers before the chain runs. The Content-Security-Policy limits default
 * sources to the same origin and blocks all scripts, plugins and framing. The others are nosniff,
 * a frame denial for browsers that use X-Frame-Options, and a policy that sends no Referer.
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
 * Response headers of a site that runs no scripts.
 */
public class SecurityHeadersFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) res;
        // script-src 'none' blocks every script, inline or external, on any page served with this
        // header.
        resp.setHeader("Content-Security-Policy", "default-src 'self'; script-src 'none'; object-src 'none'; frame-ancestors 'none'");
        resp.setHeader("X-Content-Type-Options", "nosniff");
        resp.setHeader("X-Frame-Options", "DENY");
        resp.setHeader("Referrer-Policy", "no-referrer");
        chain.doFilter(req, res);
    }
}
