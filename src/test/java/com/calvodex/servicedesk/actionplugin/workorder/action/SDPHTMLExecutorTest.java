/*
 * Calls the custom request menu action on request 9001 and checks both the page returned and the
 * request's history. Running menu 1301 renders a page containing the SDPJson script and adds one
 * history row naming the menu. Once the menu's TEMPLATES column is set to 902, the same call
 * returns an empty body and writes no history. Missing, unknown or non-numeric ids all get the
 * same auth error body. The server is started once for the class.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import static com.calvodex.servicedesk.server.ApiTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /SDPHTMLExecutor.do: a custom request menu invoked on a request. */
class SDPHTMLExecutorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	/**
	 * Reads all WorkOrderHistory rows for request 9001, so each check can compare counts taken
	 * before and after a call.
	 */
	private static List<Row> history() throws Exception {
		return DataAccessUtil.rows(DataAccessUtil.getInstance().get("WorkOrderHistory", DataAccessUtil.eq("WorkOrderHistory", "WORKORDERID", 9001L)), "WorkOrderHistory");
	}

	@Test
	void menuOnRequestRendersAndIsRecordedInRequestHistory() throws Exception {
		int before = history().size();
		assertTrue(call("GET", "/SDPHTMLExecutor.do", "menuId=1301&requestId=9001").getString("body").contains("var SDPJson = {"));
		List<Row> rows = history();
		assertEquals(before + 1, rows.size());
		// The newest history row holds the menu name in bold.
		assertTrue(rows.get(rows.size() - 1).get("DESCRIPTION").toString().contains("<b>Reset password</b>"));
		DataObject menu = DataAccessUtil.getInstance().get("RequestMenu", DataAccessUtil.eq("RequestMenu", "MENUID", 1301L));
		// Sets the menu's TEMPLATES column directly in the table. After that, the same call gives
		// an empty body, and the history count stays at before + 1.
		menu.getFirstRow("RequestMenu").set("TEMPLATES", "902");
		DataAccessUtil.getInstance().update(menu);
		assertEquals("", call("GET", "/SDPHTMLExecutor.do", "menuId=1301&requestId=9001").getString("body"));
		assertEquals(before + 1, history().size());
	}

	@Test
	void missingMenuUnknownRequestAndBadIdsEndInAuthError() throws Exception {
		// No parameters, a request id that is not known, and a non-numeric menu id all get the
		// same auth error body.
		assertEquals("AuthError: /ui/autherror", call("GET", "/SDPHTMLExecutor.do", null).getString("body"));
		assertEquals("AuthError: /ui/autherror", call("GET", "/SDPHTMLExecutor.do", "menuId=1301&requestId=424242").getString("body"));
		assertEquals("AuthError: /ui/autherror", call("GET", "/SDPHTMLExecutor.do", "menuId=abc").getString("body"));
	}
}
