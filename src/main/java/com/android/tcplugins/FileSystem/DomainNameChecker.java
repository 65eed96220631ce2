package com.android.tcplugins.FileSystem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches a hostname against the DNS or IP subject alternative names of an X.509 certificate.
 */
public class DomainNameChecker {

    private static Pattern IP_ADDRESS_PATTERN;

    static {
        try {
            // Any string of hex digits, dots and colons passes this pattern, so isIpAddress also
            // compares the normalized address.
            IP_ADDRESS_PATTERN = Pattern
                    .compile("^[a-f0-9\\.:]+$");
        } catch (PatternSyntaxException e) {
            // Should never happen: the pattern is valid.
        }
    }


    /**
     * Only the first '*' counts, e.g. "f*o" matches "foo" and "fbo". The length test makes sure
     * the star stands for zero or more characters.
     */
    private static boolean matchesWildcardPattern(String name, String matcher) {
        boolean result = false;
        if (name != null && matcher != null) {
            int starIndex = matcher.indexOf('*');
            if (starIndex >= 0 && matcher.length() - 1 <= name.length()) {
                String startsWith = matcher.substring(0, starIndex);
                String finishesWith = matcher.substring(starIndex + 1);
                result = name.startsWith(startsWith)
                        && name.endsWith(finishesWith);
            }
        }
        return result;
    }

    /**
     * Returns true if the hostname consists only of hex digits, dots and colons
     * and InetAddress turns it into the same address string, i.e. it is an
     * IPv4 or IPv6 address.
     */
    private static boolean isIpAddress(String hostname) {
        boolean result = hostname != null && hostname.length() != 0;
        try {
            result = result && IP_ADDRESS_PATTERN.matcher(hostname).matches();
            if (result) {
                // converting address name to ip address (bytes)
                // to normalize ip string (avoid same ip error, if ips contain leading zeros)
                result = hostname.equals(InetAddress.getByName(hostname)
                    .getHostAddress());
            }
        } catch (UnknownHostException e) {
            result = false;
        }
        return result;
    }

    public static boolean verifyHostname(X509Certificate cert, String hostname) {
        boolean result = false;
        if (cert != null && hostname != null && hostname.length() != 0) {
            // Lower-casing here lets the DNS match use plain equals, because the patterns are
            // lower-cased as well.
            hostname = hostname.toLowerCase();
            if (!isIpAddress(hostname)) {
                // Hostname is neither an IPv4 nor IPv6 address, so we are
                // dealing with a domain name.
                result = matchDnsAltNames(cert, hostname);
            } else {
                // Hostname is IP address (v4 or v6): so we have to compare it
                // to iPAddress element.
                result = matchIpAltNames(cert, hostname);
            }
        }
        return result;
    }

   /**
    * Labels are compared from index plen-1 down to 0, and a wildcard is only allowed in label 0
    * when both names have the same number of labels. For example, "*.a.com" matches "x.a.com" but
    * not "y.x.a.com".
    */
   private static boolean matchDomainName(String hostname, String hostDomainPattern) {
        boolean result = hostname != null && hostname.length() != 0 &&
            hostDomainPattern != null && hostDomainPattern.length() != 0;
        if (!result) {
            return false;
        }
        hostDomainPattern = hostDomainPattern.toLowerCase();
        result = hostname.equals(hostDomainPattern); // check the straight forward variant

        if (!result) {
            String hparts[] = hostname.split("\\.");
            String pparts[] = hostDomainPattern.split("\\.");
            final int hlen = hparts.length;
            final int plen = pparts.length;
            // Only a hostname with as many labels as the pattern can match.
            if (hlen == plen) {
                for (int i = plen - 1; i >= 0; i--) {
                    result = hparts[i].equals(pparts[i]);
                    if (!result) {
                        result = (i == 0 && hlen == plen);
                        if (result) {
                            result = pparts[0].equals("*");
                            if (!result) {
                                result = matchesWildcardPattern(hparts[0], pparts[0]);
                            }
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * These are GeneralName tag numbers from X.509: 2 is dNSName and 7 is iPAddress.
     */
    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_ADDRESS_TYPE = 7;

    /**
     * Search in certificate for DNS alternative name entries. Checks if given
     * hostname matches any of them.
     *
     * @param cert certificate
     * @param hostname name to be matched
     * @return true, if certificate contains matching DNS alternative name. If
     *         there is no DNS alternative name entry, false is returned.
     */
    private static boolean matchDnsAltNames(X509Certificate cert, String hostname) {
        boolean result = false;
        Collection<?> subjAltNames;
        try {
            subjAltNames = cert.getSubjectAlternativeNames();
            if (subjAltNames != null) { // find some DNS names
                for (Object o : subjAltNames) {
                    List<?> altNameEntry = (List<?>) o;
                    if (altNameEntry != null && 2 <= altNameEntry.size()) {
                        Integer altNameType = (Integer) altNameEntry.get(0);
                        if (altNameType != null && altNameType == DNS_NAME_TYPE) {
                            String dnsName = (String) altNameEntry.get(1);
                            if (dnsName != null && matchDomainName(hostname, dnsName)) {
                                result = true;
                                break;
                            }
                        } // if DNS-Name
                    } // if valid alt name
                } // loop over alt names
            }
        } catch (CertificateParsingException e) {
            // ignored
        }

        return result;
    }


    public static boolean matchIpAltNames(X509Certificate cert, String hostname) {
        boolean result = false;
        Collection<?> subjAltNames;
        try {
            subjAltNames = cert.getSubjectAlternativeNames();
            if (subjAltNames != null) { // find some IP addresses
                for (Object o : subjAltNames) {
                    List<?> altNameEntry = (List<?>) o;
                    if (altNameEntry != null && 2 <= altNameEntry.size()) {
                        Integer altNameType = (Integer) altNameEntry.get(0);
                        if (altNameType != null && altNameType == IP_ADDRESS_TYPE) {
                            String ipaName = (String) altNameEntry.get(1);
                            // Both strings are compared as text, so an IP entry in another textual
                            // form of the same address will not match.
                            if (ipaName != null && hostname.equalsIgnoreCase(ipaName)) {
                                result = true;
                                break;
                            }
                        } // if IP-Addr
                    } // if valid alt name
                } // loop over alt names
            }
        } catch (CertificateParsingException e) {
            // ignored
        }

        return result;
    }
}
