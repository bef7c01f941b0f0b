/*
 * Names the four operations a request can perform and derives one from an HTTP method.
 */
package com.calvodex.sdpod.v3api;

/** The operation a v3 API request performs on an entity. GET covers both a single record and a list. */
public enum EntityOperation {
	ADD, UPDATE, DELETE, GET;

	/** Maps an HTTP method to the operation it stands for. */
	public static EntityOperation fromHttpMethod(String method) {
		// Case-insensitive; every other method, for example PATCH, becomes GET.
		switch (method.toUpperCase()) {
			case "POST": return ADD;
			case "PUT": return UPDATE;
			case "DELETE": return DELETE;
			default: return GET;
		}
	}
}
