/*
 * Drives /AIAjaxServlet over HTTP through AITestSupport.servlet: prediction queries, dataset
 * reads, licence-guarded setting changes, and suggestion handling. The approval test allows the
 * first query either to start training, which answers with a warning, or to answer some other
 * status. It then polls until the servlet reports success and checks that the training property
 * matches the path taken. Refusals are matched by status or message text. A work order id with no
 * request behind it draws HTTP 400, while a request created through the v3 API is accepted.
 */
package com.calvodex.servicedesk.sdpai.servlet;

import static com.calvodex.servicedesk.sdpai.utils.AITestSupport.servlet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.sdpai.utils.AITestSupport;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /AIAjaxServlet over HTTP: Zia predictions, datasets, settings and the licence-guarded operations. */
class AIAjaxServletTest {

	@BeforeAll
	static void start() throws Exception {
		// Sets up the server home folder before starting, which the plain ApiTestSupport start
		// does not do.
		AITestSupport.startFresh();
	}

	/**
	 * The text goes in as testdata, and the answer's action field holds the predicted label.
	 */
	private static JSONObject approval(String text) throws Exception {
		return servlet("GET", "command", "getQueryResult", "action", "approvalprediction", "testdata", text);
	}

	@Test
	void approvalPredictionTrainsOnFirstQueryThenPredicts() throws Exception {
		JSONObject first = approval("Yes, approved. Go ahead");
		// trains records whether the first query started training; the property check further down
		// expects "completed" or null depending on it.
		boolean trains = "warning".equals(first.getString("status"));
		if (trains) {
			assertEquals("Training is in progress.", first.getString("message"));
		}
		JSONObject answer = first;
		// Polls up to 50 times at 200 ms, about 10 seconds, until status is success; if it never
		// arrives, the action check below fails on the last answer.
		for (int i = 0; i < 50 && !"success".equals(answer.getString("status")); i++) {
			Thread.sleep(200);
			answer = approval("Yes, approved. Go ahead");
		}
		// The answer can turn to success before the property leaves "training", so this waits up
		// to 50 × 100 ms; the trains guard skips the wait when no training was started.
		for (int i = 0; trains && i < 50 && "training".equals(AIUtil.getAIProperty("approval_training_status")); i++) {
			Thread.sleep(100);
		}
		// If the first query did not start training, the property is expected to be unset, hence
		// null.
		assertEquals(trains ? "completed" : null, AIUtil.getAIProperty("approval_training_status"));
		assertEquals("Approved", answer.getString("action"));
		// After the model answers, rejection and clarification texts map to their own labels.
		assertEquals("Rejected", approval("I reject this, it is not needed").getString("action"));
		assertEquals("Need Clarification", approval("Please clarify the cost").getString("action"));
	}

	@Test
	void getDataShowsTheReopenDatasetByLabel() throws Exception {
		JSONObject data = servlet("GET", "command", "getData", "action", "reopenprediction");
		assertEquals("success", data.getString("status"));
		JSONObject english = data.getJSONObject("dataset").getJSONObject("english");
		// The english reopen dataset holds 5 entries under label_1, and label_2 holds the given
		// reply text.
		assertEquals(5, english.getJSONArray("label_1").length());
		assertTrue(english.getJSONArray("label_2").toList().contains("Works fine now, thank you"));
	}

	@Test
	void licenceExpiryChecksRefuseTheSettingChanges() throws Exception {
		// Each guarded operation refuses differently: a restricted-portal message, a failure
		// status, a retiredportal status, and a module-not-enabled status for verification.
		assertEquals("This operation is not allowed in a restricted portal.",
				servlet("POST", "command", "updatePrediction", "actionname", "reopenprediction").getString("message"));
		assertEquals("failure", servlet("POST", "command", "getModifiedData", "action", "reopenprediction", "fromVal", "ziaconfiguration",
				"customData", "{}").getString("status"));
		assertEquals("retiredportal", servlet("POST", "command", "restoreDefaultData", "action", "reopenprediction",
				"fromVal", "ziaconfiguration").getString("status"));
		JSONObject verify = servlet("POST", "command", "updateTechVerification", "ziaid", "1", "verifiedas", "valid", "action",
				"reopenprediction", "frommodule", "request");
		assertEquals("Module of the notification which is trying to verify is not enabled", verify.getString("status"));
	}

	@Test
	void unknownCommandsAndRequestsAreRefused() throws Exception {
		// An unknown GET command answers with a not-supported message, while an unknown POST
		// command answers with status failure.
		assertEquals("This operation is not supported.", servlet("GET", "command", "nothing").getString("message"));
		assertEquals("failure", servlet("POST", "command", "bogus").getString("status"));
		// Work order 987654, which no test creates, draws HTTP 400 for both discard and
		// remind-later.
		JSONObject discard = servlet("POST", "command", "discardZiaSuggestion", "woId", "987654", "action", "templateprediction", "tempId", "3");
		assertEquals(400, discard.getInt("http_status"));
		assertEquals(400, servlet("POST", "command", "remindLaterZiaSuggestion", "woId", "987654", "action", "templateprediction").getInt("http_status"));
	}

	@Test
	void suggestionsAreDiscardedAndPostponedAsTheCallingUser() throws Exception {
		// A real request is created first, so the suggestion calls below carry a work order id
		// that exists.
		long id = ApiTestSupport.api("POST", "/api/v3/requests", new JSONObject("{\"request\":{\"subject\":\"Printer broken\",\"requester\":{\"id\":3}}}"))
				.getJSONObject("request").getLong("id");
		// With an existing work order both calls succeed, even with template id 99.
		assertEquals("success", servlet("POST", "command", "discardZiaSuggestion", "woId", String.valueOf(id), "action", "templateprediction", "tempId", "99").getString("status"));
		assertEquals("success", servlet("POST", "command", "remindLaterZiaSuggestion", "woId", String.valueOf(id), "action", "templateprediction").getString("status"));
	}
}
