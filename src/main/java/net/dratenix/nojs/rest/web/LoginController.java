/*
 * Handles sign-in and sign-out under /access for server-rendered pages. A login form post looks up
 * the user and checks the password. On a match it builds a servlet session holding the account's
 * ids, stores that session id as the account's only session, sets a session cookie and redirects.
 * Every failure path clears cookies through ResponseHelper and returns an error page. Logout reads
 * the account id back from the current session, drops the account's stored sessions and
 * invalidates the servlet session, and telemetry events mark each login outcome.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import net.dratenix.nojs.pages.HomePage;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;
import net.dratenix.shape.iam.SessionService;
import net.dratenix.shape.iam.model.LoginUser;

import org.apache.log4j.Logger;

/**
 * Controller to handle signin/signout
 */
@Path("/access")
public class LoginController {

    public static final String ROLE_SELF_PROVISIONING = "role-self-provisioning";
    /**
     * Group name passed to getAccount for every login handled here.
     */
    public static final String GROUP_OPEN = "localhost";
    /**
     * One day in seconds (24 × 60 × 60 = 86400), used both as the cookie Max-Age and as the
     * session's inactivity timeout, so both spans match.
     */
    public static final int COOKIE_TTL_SECONDS = 24 * 60 * 60;
    private final Telemetry telemetry = Telemetry.INSTANCE;

    private static Logger log = Logger.getLogger("LoginController");

    private LoginService loginService = LoginService.INSTANCE;
    private SessionService sessionService = SessionService.INSTANCE;

    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_HTML)

    public Response login(@Context HttpServletRequest request, @Context HttpServletResponse response,
            @FormParam("username") String userNickname,
            @FormParam("password") String password,
            @FormParam("role") String role,
            @FormParam("2fa") String secondFactor,
            @QueryParam("to") String uriAfterLogin){

        try {

            // The Host header is captured first so every error response is built for the
            // requesting domain.
            String hostname = request.getHeader("host");
            LoginUser loginUser = loginService.retrieveUser(userNickname);

            // Only a password match leads to a session; otherwise the nickname goes to telemetry
            // and a failure page clears cookies.
            if (loginService.passwordMatch(password, loginUser)) {

                HttpSession httpSession = handleSuccessfulLogin(request,
                        role, loginUser);

                // A null session means getAccount returned an account whose id is null for this
                // role and group.
                if(null != httpSession){

                    setCookieSecure(response, httpSession);

                    telemetry.event("login:success", loginUser.id);
                    // Redirects with 303 See Other to the to query value when one is given, else
                    // to /dashboard.
                    if(null!=uriAfterLogin) {
                        return Response.seeOther(new URI(uriAfterLogin)).build();
                    }
                    return Response.seeOther(new URI("/dashboard")).build();
                }else{
                    telemetry.event("login:success:session:fail", loginUser.id);
                    return ResponseHelper.errorResponseClearCookies(hostname, "Could not generate new Http Session");
                }

             }else{
                telemetry.event("login:fail", userNickname);
                return ResponseHelper.errorResponseClearCookies(hostname, "Login Failed -");
            }
        } catch (Exception e) {
            // Any exception ends here, including a failed lookup and the URISyntaxException from a
            // malformed redirect target; its message is recorded and a generic failure page is
            // returned.
            telemetry.event("login:fail:exception", e.getMessage());
            return ResponseHelper.errorResponseClearCookies(request.getHeader("host"), "Login Failed");
         }
    }

    /**
     * Writes Set-Cookie by hand so the cookie carries SameSite=Strict, HttpOnly, Secure, Path=/
     * and the one-day Max-Age; its value is the session id after createSession rotated it.
     */
    private void setCookieSecure(HttpServletResponse response, HttpSession httpSession) {
        response.setHeader("SET-COOKIE", "session-cookie=" +
                httpSession.getId()+"; SameSite=Strict; Max-Age="+COOKIE_TTL_SECONDS+"; HttpOnly=true; Path=/; secure");
    }

    /**
     * Looks up the account for the user, role and fixed group; if the account has an id, builds
     * the session and makes it the account's only stored session, otherwise returns null.
     */
    private HttpSession handleSuccessfulLogin(HttpServletRequest request, String role, LoginUser loginUser) {
        Account account = loginService.getAccount(loginUser.id, role, GROUP_OPEN);
        HttpSession httpSession = null;
        if (account.id != null) {
            httpSession = createSession(request, account);
            // The id is read after createSession, so it is the rotated id that the cookie also
            // carries.
            String sessionId = httpSession.getId();
            // we only allow one session of each user at the time,

            sessionService.deleteSessionForAccount(account.id);

            // hence we will force the log out on other machines
            sessionService.storeSession(account, sessionId);

        }
        return httpSession;
    }

    @GET
    @Path("/logout")
    @Produces(MediaType.TEXT_HTML)
    public Response logout(@Context HttpServletRequest request,
                  @Context HttpServletResponse response){

        try{

            // getSession(false) returns null when no session exists; the next line then throws and
            // the catch answers with a Logout Failed page.
            HttpSession session = request.getSession(false);
            String id_account = session.getAttribute("id_account").toString();
            // Stored sessions are deleted before invalidate, while the id_account attribute can
            // still be read.
            sessionService.deleteSessionForAccount(id_account);
            session.invalidate();
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname,HomePage.withDomain(hostname).fromTemplate("Logout successful"));

        }catch(Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Logout Failed");
        }
    }

    /**
     * We're logged in, create a session to have control over the logged user
     */
    private HttpSession createSession(HttpServletRequest request, Account account) {
        // changeSessionId issues a new id once the user is authenticated, so an id the client held
        // before login does not carry over into the logged-in session.
        HttpSession session = request.getSession(true);
        request.changeSessionId();
        // logout reads id_account back from here to find which stored sessions to delete.
        session.setAttribute("id_account", account.id);
        session.setAttribute("id_role", account.idRole);
        session.setAttribute("id_user", account.idUser);
        session.setAttribute("id_usergroup", account.idUsergroup);
        session.setMaxInactiveInterval(COOKIE_TTL_SECONDS);
        return session;
    }
}
