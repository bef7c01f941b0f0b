/*
 * Formats a request-status message with a Long id and checks that the id appears as 9009, not
 * split with a grouping separator.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Message texts as the client reads them. */
class SDResourceBundleTest {

	@Test
	void idsPrintAsPlainNumbers() {
		String text = SDResourceBundle.getI18nMsg("api.request.status.br.resolution.required", new Object[]{9009L});
		assertTrue(text.startsWith("The status of request 9009 "), text);
	}
}
