/*
 * Answers phone-extension questions from TechnicianExtension: which extension a SIP address
 * belongs to, and which technician owns each extension. Every call queries the table again, and
 * nothing is cached. Inside getExtForSIP, read failures become IllegalStateException, kept apart
 * from the NullPointerException it uses for an address of no technician. getExtensiontoTechIdMap
 * instead logs failures and returns null.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Phone extensions of technicians, from TechnicianExtension (TECHNICIANID, EXTENSION, SIPID).
 */
public class TelephonyUtil {
	private static final Logger LOGGER = Logger.getLogger(TelephonyUtil.class.getName());
	public static final String TABLE = "TechnicianExtension";
	private static TelephonyUtil instance = null;

	public static synchronized TelephonyUtil getInstance() {
		if (instance == null) {
			instance = new TelephonyUtil();
		}
		return instance;
	}

	/**
	 * Wraps checked read failures, so getExtForSIP needs no throws clause.
	 */
	private DataObject getMappings(Criteria crit) {
		try {
			return DataAccessUtil.getInstance().get(TABLE, crit);
		} catch (Exception e) {
			throw new IllegalStateException("Extensions could not be read", e);
		}
	}

	/**
	 * Extension of a SIP address ("sip:201@pbx" or "201@pbx" or the bare extension); a bare phone
	 * number or an outside address no technician has stays as it is. Throws NullPointerException when
	 * no technician has that address at the technicians' own host (or for no address); callers treat
	 * that as a call for no known user.
	 */
	public String getExtForSIP(String sip) {
		if (sip == null) {
			throw new NullPointerException("No SIP address");
		}
		DataObject dobj = getMappings(new Criteria(Column.getColumn(TABLE, "SIPID"), sip, QueryConstants.EQUAL));
		if (dobj.isEmpty()) {
			// Falls back to the user part as an extension: "sip:305@host" becomes "305@host" and
			// then "305"; an address without '@' is used whole.
			String user = sip.startsWith("sip:") ? sip.substring(4) : sip;
			int at = user.indexOf('@');
			dobj = getMappings(new Criteria(Column.getColumn(TABLE, "EXTENSION"), at >= 0 ? user.substring(0, at) : user, QueryConstants.EQUAL));
		}
		// A bare phone number, or an address at a host none of the technicians' SIP addresses is at
		// (an outside caller; hosts compared ignoring case), that no technician has is its own number.
		if (dobj.isEmpty() && (sip.matches("\\+?\\d+") || sip.indexOf('@') >= 0
				&& getMappings(new Criteria(Column.getColumn(TABLE, "SIPID"), sip.substring(sip.indexOf('@')), QueryConstants.ENDS_WITH, false)).isEmpty())) {
			// Passed through unchanged, e.g. "+12345" or an address at a host no technician uses.
			return sip;
		}
		if (dobj.isEmpty()) {
			throw new NullPointerException("No extension for SIP " + sip);
		}
		try {
			// The first matching row wins; String.valueOf turns a numeric extension into text,
			// like the keys of getExtensiontoTechIdMap.
			return String.valueOf(dobj.getFirstRow(TABLE).get("EXTENSION"));
		} catch (Exception e) {
			throw new IllegalStateException("Extension of " + sip + " could not be read", e);
		}
	}

	/** Extension to technician id, for every technician with an extension; null when it cannot be read. */
	public HashMap getExtensiontoTechIdMap() {
		try {
			// Keys use String.valueOf so they match the text receiver numbers callers look up; a
			// repeated extension keeps the last row read.
			HashMap<String, Long> map = new HashMap<>();
			DataObject dobj = DataAccessUtil.getInstance().get(TABLE, (Criteria) null);
			// Without any rows, the map stays empty rather than null.
			if (dobj.containsTable(TABLE)) {
				for (Iterator<Row> rows = dobj.getRows(TABLE); rows.hasNext(); ) {
					Row row = rows.next();
					// A TECHNICIANID that is not a Long fails the cast; the exception is caught
					// below, and the whole result becomes null.
					map.put(String.valueOf(row.get("EXTENSION")), (Long) row.get("TECHNICIANID"));
				}
			}
			return map;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Extensions could not be read", e);
			return null;
		}
	}
}
