/*
 * Keeps the current v3 API request and its parsed URI in thread-local slots, so code deep inside a
 * call can reach them without passing them along. A handler sets them, may swap in another request
 * for a sub-call and restore the previous one it got back, and calls clear at the end. Values stay
 * on the thread until they are removed.
 */
package com.calvodex.sdpod.v3api;

/** The v3 API request being handled on this thread (set by the handler for the time of the call). */
public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();
	private static final ThreadLocal<URIParseResult> URI = new ThreadLocal<>();

	private APIContext() {
	}

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	/** Sets the current request and returns the one it replaces (to be restored after a sub-call). */
	public static APIRequest setAPIRequest(APIRequest request) {
		APIRequest previous = REQUEST.get();
		// A null request empties the slot rather than storing null.
		if (request == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(request);
		}
		return previous;
	}

	public static URIParseResult getURIContext() {
		return URI.get();
	}

	public static void setURIContext(URIParseResult uri) {
		if (uri == null) {
			URI.remove();
		} else {
			URI.set(uri);
		}
	}

	/** The user of the current request; outside a request the user of the thread (portal thread-local), or null. */
	public static Long getLoggedInUserId() {
		APIRequest req = REQUEST.get();
		// Also falls back when a request exists but carries no user id.
		return req != null && req.userId != null ? req.userId : com.calvodex.mdh.MDHThreadLocal.getUserId();
	}

	public static void clear() {
		REQUEST.remove();
		URI.remove();
	}
}
