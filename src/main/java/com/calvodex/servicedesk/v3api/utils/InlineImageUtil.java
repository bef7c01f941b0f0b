/*
 * Issues and checks signed cookies that let a viewer see one record's inline images. sign computes
 * an HMAC-SHA256 over "module:id" with a key drawn once at class load, encoded as unpadded
 * URL-safe Base64. The setter stores that value under a name made of the prefix, the lower-cased
 * module and the id, and hasImageAccess recomputes both and compares them. The key lives only in
 * this process's memory, so cookies issued before a restart, or by another server process, no
 * longer match.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a page show the inline images of one record to a viewer without a session: a cookie holds
 * module, record id and an HMAC of both, which the image download checks.
 */
public class InlineImageUtil {

    private static final byte[] KEY = new byte[32];
    private static final String COOKIE_PREFIX = "sdp_img_";

    static {
        // Fills the key with random bytes once per class load; every sign call then uses this same
        // key.
        new SecureRandom().nextBytes(KEY);
    }

    private InlineImageUtil() {
    }

    private static String sign(String module, Long id) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        // For module "change" and id 42 the signed text is "change:42"; a null id signs
        // "change:null".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((module + ":" + id).getBytes(StandardCharsets.UTF_8)));
    }

    public static void setCookieForNonLoginImageAccess(HttpServletResponse response, String module, Long entityId) throws Exception {
        // The module is lower-cased in both the name and the signed text, so "Change" and "change"
        // give the same cookie. For example, module Change and id 42 give a cookie named
        // sdp_img_change_42.
        Cookie cookie = new Cookie(COOKIE_PREFIX + module.toLowerCase() + "_" + entityId, sign(module.toLowerCase(), entityId));
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        // The cookie lasts one hour, and path "/" sends it with every request to the site.
        cookie.setMaxAge(60 * 60);
        response.addCookie(cookie);
    }

    /** Whether the request carries a valid image cookie for this record. */
    public static boolean hasImageAccess(HttpServletRequest request, String module, Long entityId) throws Exception {
        // Without any cookies, access is refused before any signing happens.
        if (request.getCookies() == null) {
            return false;
        }
        String name = COOKIE_PREFIX + module.toLowerCase() + "_" + entityId;
        // Recomputed with the same lower-casing as the setter, so the values match whatever case
        // the caller passes.
        String expected = sign(module.toLowerCase(), entityId);
        for (Cookie cookie : request.getCookies()) {
            // Only a cookie with exactly this name and exactly this signature counts;
            // MessageDigest.isEqual compares the two byte arrays.
            if (name.equals(cookie.getName()) && java.security.MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), cookie.getValue().getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }
}
