/*
 * Bundles what an authorization check needs into one object that is handed to the checker. The
 * constructors set the operation and its name together; the remaining fields are set directly by
 * the caller.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is asked about: the operation (and the operation of the original call when
 * the check is made for a referred or parent record), the parent navigation, the stored record, and whether
 * the check is for a list or for _links.
 */
public class AuthInfo {
	public EntityOperation originalEntityOperation;
	public Entity originalEntity;
	public String operationName;
	public NavigationInfo parentInfo;
	public EntityBeanObject oldBean;
	public Field referringField;
	/** Whether the check is for an operation on a child record of the record checked. */
	public boolean childOperation;
	public boolean isGetList;
	private boolean fromLinks;

	public AuthInfo() {
	}

	public AuthInfo(EntityOperation operation, NavigationInfo parentInfo, EntityBeanObject oldBean) {
		this.originalEntityOperation = operation;
		// The name of the enum constant, for example "UPDATE", or null when there is no operation.
		this.operationName = operation == null ? null : operation.name();
		this.parentInfo = parentInfo;
		this.oldBean = oldBean;
	}

	/**
	 * For a check on a whole entity, with no parent navigation and no stored record.
	 */
	public AuthInfo(Entity entity, EntityOperation operation) {
		this(operation, null, null);
		this.originalEntity = entity;
	}

	public boolean isFromLinks() { return fromLinks; }
	public void setFromLinks(boolean fromLinks) { this.fromLinks = fromLinks; }
}
