/*
 * Checks a Microsoft ID token step by step and links the resulting external user to an SDP user.
 * validateIDToken signals every failure by returning null after logging, so callers only test for
 * null; its result is the objectId that mapSDPUser stores against a user id. Configuration and
 * database are read on every call.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Microsoft sign-in for integrations (e.g. outlookOffice). An ID token is accepted only when its
 * RS256 signature checks against the configured public key (setting
 * sdp.integration.SERVICE.public_key, Base64 X.509), its audience is the configured client id
 * (sdp.integration.SERVICE.client_id) and it is within its validity time. Accepted users are
 * mapped in ExternalUserMapping (SERVICE, EXTERNALID, USERID).
 */
public class MSUtil {

    private static final Logger LOGGER = Logger.getLogger(MSUtil.class.getName());
    private static final MSUtil INSTANCE = new MSUtil();
    private static final String TABLE = "ExternalUserMapping";

    private MSUtil() {
    }

    public static MSUtil getInstance() {
        return INSTANCE;
    }

    /** The object id (oid, else sub) of a valid token, or null. */
    public String validateIDToken(String service, String idToken) {
        try {
            String clientId = System.getProperty("sdp.integration." + service + ".client_id");
            String publicKey = System.getProperty("sdp.integration." + service + ".public_key");
            if (clientId == null || publicKey == null || idToken == null) {
                LOGGER.log(Level.INFO, "{0} sign-in is not configured", service);
                return null;
            }
            // A compact JWT has exactly three dot-separated parts: header, claims, signature.
            String[] parts = idToken.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            // Token parts are base64url decoded, whereas the configured key below uses the
            // standard Base64 alphabet.
            Base64.Decoder dec = Base64.getUrlDecoder();
            JSONObject header = new JSONObject(new String(dec.decode(parts[0]), StandardCharsets.UTF_8));
            JSONObject claims = new JSONObject(new String(dec.decode(parts[1]), StandardCharsets.UTF_8));
            if (!"RS256".equals(header.optString("alg"))) {
                return null;
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            // The signature covers the header and claims text exactly as received, not the parsed
            // JSON.
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(dec.decode(parts[2]))) {
                return null;
            }
            long now = System.currentTimeMillis() / 1000;
            // aud must equal the client id as one string; a missing exp counts as 0 and fails, a
            // missing nbf passes, and nbf may be up to 300 seconds ahead: with now 1000, nbf 1250
            // passes and 1301 fails.
            if (!clientId.equals(claims.optString("aud")) || claims.optLong("exp", 0) < now || claims.optLong("nbf", 0) > now + 300) {
                return null;
            }
            // oid is preferred; sub is used only when oid is absent, and an empty value counts as
            // no id.
            String oid = claims.optString("oid", claims.optString("sub", null));
            return oid == null || oid.isEmpty() ? null : oid;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ID token rejected", e);
            return null;
        }
    }

    /** Links the external user to the SDP user (replacing an earlier link of that external id). */
    public boolean mapSDPUser(String service, String objectId, Long userId) {
        try {
            // Looks up by service and external id together, so this method keeps one link per
            // external user and service; an existing row only has USERID replaced.
            Criteria crit = DataAccessUtil.eq(TABLE, "SERVICE", service).and(DataAccessUtil.eq(TABLE, "EXTERNALID", objectId));
            DataObject dobj = DataAccessUtil.getInstance().get(TABLE, crit);
            Row row = dobj.containsTable(TABLE) ? dobj.getFirstRow(TABLE) : null;
            if (row == null) {
                row = new Row(TABLE);
                row.set("SERVICE", service);
                row.set("EXTERNALID", objectId);
                row.set("USERID", userId);
                dobj.addRow(row);
                DataAccessUtil.getInstance().add(dobj);
            } else {
                row.set("USERID", userId);
                dobj.updateRow(row);
                DataAccessUtil.getInstance().update(dobj);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to map " + service + " user", e);
            return false;
        }
    }
}
