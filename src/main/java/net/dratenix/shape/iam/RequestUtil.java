/*
 * Reads identity data from HTTP requests: it logs headers, fetches an account id from the session
 * table by cookie, and derives the client certificate's common name. getCommonName picks its
 * source by ProxyType: a CN header set by HAProxy, a subject DN header set by Apache or Nginx, or
 * the certificate the servlet container attached. DN strings are then parsed by
 * getCommonNameFromSubjectDn. Failures are logged and yield null rather than exceptions.
 */
package net.dratenix.shape.iam;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import net.dratenix.nojs.AppContext;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IPersistenceManager;

import org.apache.log4j.Logger;

public class RequestUtil {

    public static final RequestUtil INSTANCE = new RequestUtil();
    private static Logger log = Logger.getLogger("RequestUtil");
    private IPersistenceManager pm = AppContext.persistenceManager();

    private RequestUtil() {

    }

    public static void debugHeaders(HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            log.debug("Header Name [" + headerName + "], Value [" + request.getHeader(headerName) + "]");
        }
    }

    /**
     * Names which front end terminated TLS, and so where the client certificate details are found.
     */
    public enum ProxyType {
        NONE, HAPROXY, APACHE, NGINX,
    }

    @Deprecated
    public String getTokenFromSessionId(String cookie) {
        try {
            // single quotes are doubled so the cookie value cannot break out of the SQL literal
            IDto record = pm.query(String.format("select session_value as id_account from %s where session_cookie='%s' and session_key='id_account'", ShapeConstants.SESSION_TABLE, cookie.replace("'", "''"))).get(0);
            // Only the first returned row is used; any exception in the query or lookup is logged
            // and null is returned.
            return record.get("id_account").toString();
        } catch (Exception e) {
            log.error("" + e);
            return null;
        }
    }

    /**
     * With a null proxyType no branch matches and null is returned. For HAPROXY the header value
     * is taken as the CN itself, with no DN parsing.
     */
    public static String getCommonName(HttpServletRequest request, ProxyType proxyType) {
        String commonName = null;

        String subjectCN = null;

        if (ProxyType.HAPROXY.equals(proxyType)) {
            commonName = request.getHeader("x-ssl-client-cn");
        }

        if (ProxyType.APACHE.equals(proxyType) || ProxyType.NGINX.equals(proxyType)) {
            subjectCN = request.getHeader("ssl_client_s_dn");
            commonName = getCommonNameFromSubjectDn(subjectCN);
        }

        if (ProxyType.NONE.equals(proxyType)) {
            // subjectCN is still null here, so null comes back when no certificate is found.
            subjectCN = extractSubjectCnFromCertificate(request, subjectCN);
            commonName = getCommonNameFromSubjectDn(subjectCN);
        }

        return commonName;
    }

    /**
     * Scans the parsed RDNs and keeps the last CN seen. LdapName lists RDNs right to left, so for
     * CN=svc1,OU=dev,O=org the list is O, OU, CN and svc1 is returned. An EMAILADDRESS RDN is only
     * logged, and a DN that fails to parse is logged and gives null.
     */
    private static String getCommonNameFromSubjectDn(String subjectCN) {
        String commonName = null;
        if (null == subjectCN) {
            return null;
        }
        try {
            LdapName ln = new LdapName(subjectCN);
            log.debug(String.format("subjectCN=%s", subjectCN));

            for (Rdn rdn : ln.getRdns()) {
                if (rdn.getType().equalsIgnoreCase("EMAILADDRESS")) {
                    String email = (String) rdn.getValue();
                    log.debug(String.format("email=[%s]", email));
                }
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    commonName = (String) rdn.getValue();
                }
            }
        } catch (InvalidNameException ex) {
            log.error(ex);
        }
        return commonName;
    }

    private static String extractSubjectCnFromCertificate(HttpServletRequest request, String subjectCN) {
        try {
            // The servlet container exposes the client certificate chain under this attribute. A
            // null array makes the loop below throw; the catch logs the exception and the incoming
            // subjectCN is returned.
            X509Certificate[] cert = (X509Certificate[]) request.getAttribute("jakarta.servlet.request.X509Certificate");

            if (null != cert) log.debug(Arrays.toString(cert));
            else
                log.debug("cert is null");

            // the client's own certificate comes first, its issuers after it
            for (X509Certificate singleCert : cert) {
                subjectCN = singleCert.getSubjectDN().toString();
                log.debug("subjectCN: " + subjectCN);
                // Only the first certificate is read.
                break;
            }
        } catch (Exception e) {
            log.error("" + e);
        }
        return subjectCN;
    }
}
