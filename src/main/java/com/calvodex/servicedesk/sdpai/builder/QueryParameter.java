/*
 * Carries one prediction query through chained setters that return the same instance. The HTML
 * flag starts false, and its setter takes a primitive boolean, so the flag is never null.
 */
package com.calvodex.servicedesk.sdpai.builder;

/** A prediction query: the text to predict on, the action (model) asked, and whether the text is HTML. */
public class QueryParameter {

	private String queryString, actionName;
	private Boolean htmlContentFlag = Boolean.FALSE;

	public String getQueryString() { return queryString; }
	public QueryParameter setQueryString(String v) { queryString = v; return this; }
	public String getActionName() { return actionName; }
	public QueryParameter setActionName(String v) { actionName = v; return this; }
	public Boolean getHtmlContentFlag() { return htmlContentFlag; }
	public QueryParameter setHtmlContentFlag(boolean v) { htmlContentFlag = v; return this; }
}
