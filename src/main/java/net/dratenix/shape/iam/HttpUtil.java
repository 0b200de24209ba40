/*
 * Extracts the common name of a client certificate from an HTTP request, using a source chosen by
 * proxy type. HAPROXY reads a header that already holds the CN, APACHE and NGINX parse the CN out
 * of a subject DN header, and NONE takes the subject DN from the servlet container's certificate
 * attribute. DN parsing and certificate reading log problems and fall back to null instead of
 * throwing.
 */
package net.dratenix.shape.iam;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import net.dratenix.shape.data.api.IPersistenceManager;

import org.apache.log4j.Logger;

public class HttpUtil {	

	public enum ProxyType{
		NONE,HAPROXY,APACHE,NGINX
	}

	private static Logger log = Logger.getLogger("HttpUtil");
	private final IPersistenceManager pm;
	private HttpUtil(final IPersistenceManager pm) {
		this.pm =pm;
	}

	public static void debugHeaders(HttpServletRequest request) {
		String headerName;
		String headerValue;
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			headerName = headerNames.nextElement();
			headerValue = request.getHeader(headerName);
			log.debug("Header Name [" + headerName + "], Value [" + headerValue + "]");
		}}


	/**
	 * A null proxy type matches no branch and yields null.
	 */
	public static String getCommonNameFromHeaders(HttpServletRequest request, ProxyType proxyType) {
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
			subjectCN = getCNFromCertificate(request, subjectCN);
			commonName = getCommonNameFromSubjectDn(subjectCN);
		}

		return commonName;
	}


	private static String getCommonNameFromSubjectDn(String subjectCN) {
		String commonName = null;
		if (null == subjectCN) {
			return null;
		}
		try {
			// LdapName lists RDNs from right to left and the loop keeps the last CN it sees, so
			// the leftmost CN wins: for "CN=alice,OU=dev,CN=root" the result is alice. An
			// EMAILADDRESS component is only logged, and an unparsable DN is logged and gives
			// null.
			LdapName ln = new LdapName(subjectCN);
			Iterator<Rdn> rdnIterator = ln.getRdns().iterator();
			String email;
			Rdn rdn;
			log.debug(String.format("subjectCN=%s", subjectCN));
			while (rdnIterator.hasNext()) {
				rdn = rdnIterator.next();
				if (rdn.getType().equalsIgnoreCase("EMAILADDRESS")) {
					email = (String) rdn.getValue();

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

	/**
	 * Returns the subject DN of the first certificate in the chain, or the passed-in value when
	 * the attribute is absent, because iterating a null array throws and the catch only logs it.
	 */
	private static String getCNFromCertificate(HttpServletRequest request, String subjectCN) {
		try {

			X509Certificate[] cert = (X509Certificate[]) request.getAttribute("jakarta.servlet.request.X509Certificate");            
			if (null != cert) {
				log.debug(Arrays.toString(cert));
			} else {
				log.debug("cert is null");
			}

			// the client's own certificate comes first, its issuers after it
			for (X509Certificate singleCert : cert) {
				subjectCN = singleCert.getSubjectX500Principal().toString();
				log.debug("subjectCN: " + subjectCN);
				break;
			}            
		} catch (Exception e) {
			log.error("" + e);            
		}

		return subjectCN;
	}


}
