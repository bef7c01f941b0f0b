/*
 * Checks a Teams id token and stores the link between the account's object id and a user.
 * validateIDToken reads the secret and the app id from the global settings on every call, so
 * changed settings apply at once, and it returns the token's "oid" claim. mapSDPUser takes that id
 * and writes one MSTeamsUserMapping row. It keeps each account and each user in at most one link.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Links a Microsoft Teams account to a user. The login page hands over an id token (JWT); it is
 * accepted only when signed (HS256) with the secret of the settings (category "MSTeams",
 * parameter "ID_TOKEN_SECRET"), issued for the configured app ("APP_ID") and not expired. With no
 * secret set, no token is accepted. Links are kept in MSTeamsUserMapping (OBJECTID, USERID).
 */
public class MicrosoftTeamsHandler {
	private static final Logger LOGGER = Logger.getLogger(MicrosoftTeamsHandler.class.getName());
	static final String MAPPING = "MSTeamsUserMapping";
	private static MicrosoftTeamsHandler instance = null;

	public static synchronized MicrosoftTeamsHandler getInstance() {
		if (instance == null) {
			instance = new MicrosoftTeamsHandler();
		}
		return instance;
	}

	/** The account's object id ("oid") of a valid token; null for any token that fails a check. */
	public String validateIDToken(String idToken) {
		try {
			String secret = GlobalConfigUtil.getInstance().getGlobalConfigValue("ID_TOKEN_SECRET", "MSTeams");
			String appId = GlobalConfigUtil.getInstance().getGlobalConfigValue("APP_ID", "MSTeams");
			// split drops trailing empty parts, so "a.b." has two parts and is rejected like any
			// token without exactly three.
			String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
			if (secret == null || secret.isEmpty() || parts.length != 3) {
				return null;
			}
			JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
			// Only HS256 is accepted, whatever else the header names.
			if (!"HS256".equals(header.optString("alg"))) {
				return null;
			}
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The signature covers the first two parts as sent, the encoded header and payload
			// joined by a dot, not their decoded JSON.
			byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			// A third part that is not valid base64url throws, and the catch below turns that into
			// null.
			if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
				return null;
			}
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
			// With no APP_ID set, the audience is not compared.
			if (appId != null && !appId.equals(claims.optString("aud"))) {
				return null;
			}
			// exp is in seconds, so exp 100 means 100000 ms since the epoch; a missing exp counts
			// as 0 and so as expired.
			if (claims.optLong("exp", 0L) * 1000L < System.currentTimeMillis()) {
				return null;
			}
			String oid = claims.optString("oid", null);
			return oid == null || oid.isEmpty() ? null : oid;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Teams id token rejected", e);
			return null;
		}
	}

	/** Links the account to the user, replacing an earlier link of either. */
	public boolean mapSDPUser(String objectID, Long userId) throws Exception {
		if (objectID == null || userId == null) {
			return false;
		}
		// One delete with OR removes both the account's earlier link and the user's earlier link
		// before the new row is added.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(MAPPING, "OBJECTID"), objectID, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(MAPPING, "USERID"), userId, QueryConstants.EQUAL)));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(MAPPING);
		row.set("OBJECTID", objectID);
		row.set("USERID", userId);
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		LOGGER.log(Level.INFO, "Teams account linked for user {0}", userId);
		return true;
	}
}
