package com.calvodex.servicedesk.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Request security helpers: the content-security-policy nonce of a request, RSA decryption of
 * secrets that clients encrypt with this server's public key, and path cleaning.
 */
public class SecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
    private static final SecurityUtil INSTANCE = new SecurityUtil();
    private static final String NONCE_ATTRIBUTE = "CSP_NONCE";
    private static final Pattern SCRIPT_TAG = Pattern.compile("<script(?![^>]*\\bnonce=)", Pattern.CASE_INSENSITIVE);
    private final SecureRandom random = new SecureRandom();

    private SecurityUtil() {
    }

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** The nonce of this request; made once per request and kept as a request attribute. */
    public String getCSPNonce(HttpServletRequest request) {
        Object nonce = request.getAttribute(NONCE_ATTRIBUTE);
        if (nonce == null) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            request.setAttribute(NONCE_ATTRIBUTE, nonce);
        }
        return nonce.toString();
    }

    /** Adds nonce="..." to every script tag that has none. */
    public static String addNonceToScripts(String html, String nonce) {
        if (html == null || nonce == null || nonce.isEmpty()) {
            return html;
        }
        Matcher m = SCRIPT_TAG.matcher(html);
        return m.replaceAll(Matcher.quoteReplacement("<script nonce=\"" + nonce + "\""));
    }

    /**
     * Base64 (X.509) public key that clients use to encrypt secrets for decryptDataWithRSA: the key pair of
     * the security (IAM) library, so the key a page gets from either is the same.
     */
    public String getPublicKey() throws Exception {
        return com.adventnet.iam.security.SecurityUtil.getRSAPublicKey();
    }

    /** Decrypts Base64 text encrypted with the public key of this server (the IAM library's key pair). */
    public String decryptDataWithRSA(String encrypted) throws Exception {
        return com.adventnet.iam.security.SecurityUtil.decryptDataWithRSA(encrypted);
    }

    /** Removes "..", drive-less absolute starts and NUL characters so a name stays in its folder. */
    public String removeDirectoryTraversalChars(String path) {
        if (path == null) {
            return null;
        }
        String cleaned = path.replace("\u0000", "");
        String previous;
        do {
            previous = cleaned;
            cleaned = cleaned.replace("../", "").replace("..\\", "").replace("..", "");
        } while (!cleaned.equals(previous));
        while (cleaned.startsWith("/") || cleaned.startsWith("\\")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned;
    }
}
