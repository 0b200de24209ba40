package net.dratenix.shape.iam.middleware;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import net.dratenix.shape.iam.Account;

// Extracts and resolves the Account for a web context using session related data
public class WebAuth {



    /**
     * Static helpers only.
     */
    private WebAuth() {}
    /**
     * Return the logged account from the HttpServletRequest, or null if there is none.
     */
    public static Account account(HttpServletRequest request) {
        return fromSession(request);
    }

    public static boolean isLogged(HttpServletRequest request) {
        return null != fromSession(request);
    }

    /**
     * getSession(false) keeps a login check from creating a session. A missing attribute makes
     * toString throw, so all four must be present or the result is null.
     */
    private static Account fromSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }

        try {
            return new Account(
                    session.getAttribute("id_account").toString(),
                    session.getAttribute("id_user").toString(),
                    session.getAttribute("id_usergroup").toString(),
                    session.getAttribute("id_role").toString());
        } catch (Exception e) {
            return null;
        }
    }
}
