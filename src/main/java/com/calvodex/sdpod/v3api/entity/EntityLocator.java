/*
 * Turns a v3 API path into a URIParseResult by walking its tokens against the entity tree.
 * getURIParseResult strips the query and the prefix, resolves the first token with
 * Entity.getByPath, then alternates between reading a record id and stepping into a child entity
 * through getChildByPath. Each parent it passes gets a NavigationInfo link. The first token that
 * fits neither step ends the walk and becomes the convenience operation. The other methods are
 * thin lookups on Entity.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds entities and their handlers, and reads a v3 API path:
 * /api/v3/{path}[/{id}][/{child path}[/{id}]...][/{convenience operation}[/{param}]].
 * A token after a record that names no child entity is a convenience operation (_links, history ...);
 * so is a token right after a list path that is not a number (e.g. /requests/metainfo).
 */
public class EntityLocator {
	public static final String API_PREFIX = "/api/v3/";

	private EntityLocator() {
	}

	public static APIHandler getEntityHandler(Entity entity) {
		return entity.getHandlerInstance();
	}

	public static Entity getEntity(String name) {
		return Entity.getByName(name);
	}

	/** Reads a path (with or without the /api/v3/ prefix); 4007 when it names no entity. */
	public static URIParseResult getURIParseResult(String path) throws SDPAPIException {
		// A null path reads as empty and so ends in 4007 below; result.path still keeps the
		// caller's untrimmed string.
		String p = path == null ? "" : path.trim();
		int q = p.indexOf('?');
		if (q >= 0) {
			p = p.substring(0, q);
		}
		if (p.startsWith(API_PREFIX)) {
			p = p.substring(API_PREFIX.length());
		} else if (p.startsWith("api/v3/")) {
			p = p.substring("api/v3/".length());
		}
		List<String> tokens = new ArrayList<>();
		// Empty tokens are dropped, so doubled or trailing slashes change nothing: "requests//12/"
		// gives [requests, 12].
		for (String t : p.split("/")) {
			if (!t.isEmpty()) {
				tokens.add(t);
			}
		}
		if (tokens.isEmpty()) {
			throw new SDPAPIException("sdp.api.invalid.url", 4007);
		}
		URIParseResult result = new URIParseResult();
		result.path = path;
		result.firstTokenInPath = tokens.get(0);
		Entity current = Entity.getByPath(tokens.get(0));
		if (current == null) {
			throw new SDPAPIException("sdp.api.invalid.url", new Object[]{tokens.get(0)}, 4007, tokens.get(0));
		}
		Long currentId = null;
		NavigationInfo nav = null;
		int i = 1;
		// Example: requests/12/notes/5/_links gives entity notes with id 5, a NavigationInfo for
		// requests 12, and operation _links with no param. requests/12/history/3 gives operation
		// history with param "3" when history is no child of requests.
		while (i < tokens.size()) {
			String t = tokens.get(i);
			if (currentId == null) {
				Long id = parseId(t);
				if (id == null) {
					result.convenienceOperationName = t;
					result.convenienceOperationParam = i + 1 < tokens.size() ? String.join("/", tokens.subList(i + 1, tokens.size())) : null;
					break;
				}
				currentId = id;
				i++;
				continue;
			}
			Entity child = current.getChildByPath(t);
			if (child == null) {
				result.convenienceOperationName = t;
				result.convenienceOperationParam = i + 1 < tokens.size() ? String.join("/", tokens.subList(i + 1, tokens.size())) : null;
				break;
			}
			// Each link keeps the one built before it, so the final nav is the nearest parent and
			// reaches back to the first token's entity.
			nav = new NavigationInfo(current, currentId, EntityFields.getCollectionFieldFromParentEntity(child, current), nav);
			current = child;
			currentId = null;
			i++;
		}
		result.entity = current;
		result.entityId = currentId;
		result.navigationInfo = nav;
		return result;
	}

	private static Long parseId(String token) {
		try {
			return Long.valueOf(token);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
