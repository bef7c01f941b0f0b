package com.calvodex.servicedesk.release.validator;

import static com.calvodex.servicedesk.release.ReleaseCalls.call;
import static com.calvodex.servicedesk.release.ReleaseCalls.code;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.server.ApiTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Release roles through ReleaseCommonValidator (via the release entity validator). */
class ReleaseCommonValidatorTest {

	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.startFresh();
	}

	@Test
	void rolesAreFilledInFromTheRoleAndTheTechnician() throws Exception {
		JSONObject role = call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":2},\"user\":{\"id\":1}}]}}")
				.getJSONObject("release").getJSONArray("roles").getJSONObject(0);
		assertEquals("release_engineer", role.getJSONObject("role").getString("internal_name"));
		assertEquals("admin@example.com", role.getJSONObject("user").getString("email_id"));
	}

	@Test
	void rolesNeedAKnownRoleAUserAndATechnician() throws Exception {
		assertEquals(4014, code(call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":99},\"user\":{\"id\":1}}]}}")));
		assertEquals(4012, code(call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":2}}]}}")));
		assertEquals(4014, code(call("POST", "/releases", "{\"release\":{\"title\":\"x\",\"roles\":[{\"role\":{\"id\":2},\"user\":{\"id\":3}}]}}")));
	}
}
