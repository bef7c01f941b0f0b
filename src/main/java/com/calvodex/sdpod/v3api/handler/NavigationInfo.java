/*
 * Describes the chain of parents in a nested API path as a linked list that runs from the nearest
 * parent outward through grandParentInfo. Handlers build it from the path, read the parent's id
 * and the field that leads to the child, and can store the loaded parent record in parentBean, the
 * only state that changes after construction. isEntityInPath and getEntityIdInPath search the
 * chain by entity name; toPath and toString render it from the outermost ancestor inward.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The parent of a child entity in a path like /api/v3/{parent}/{id}/{child}: the parent entity, its record
 * id, the parent's field that holds the child records, and in turn the grandparent's navigation.
 */
public class NavigationInfo {
	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	private final NavigationInfo grandParentInfo;
	/**
	 * Set after construction by the code that loads the parent record; null until then.
	 */
	private EntityBeanObject parentBean;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity() { return parentEntity; }
	public Long getParentId() { return parentId; }
	public Field getRefField() { return refField; }
	public NavigationInfo getGrandParentInfo() { return grandParentInfo; }
	public EntityBeanObject getParentBean() { return parentBean; }
	public void setParentBean(EntityBeanObject parentBean) { this.parentBean = parentBean; }

	/** Whether an entity of this name is the parent or any ancestor in the path. */
	public boolean isEntityInPath(String entityName) {
		// The second test also finds an ancestor whose id is null, which getEntityIdInPath alone
		// would report as absent.
		return getEntityIdInPath(entityName) != null || findInfo(entityName) != null;
	}

	/** The record id of the named entity in the path (parent or any ancestor), or null. */
	public Long getEntityIdInPath(String entityName) {
		NavigationInfo info = findInfo(entityName);
		return info == null ? null : info.parentId;
	}

	private NavigationInfo findInfo(String entityName) {
		// The search starts at the nearest parent, so when an entity name occurs twice in the path
		// the nearer one wins.
		for (NavigationInfo info = this; info != null; info = info.grandParentInfo) {
			if (info.parentEntity != null && info.parentEntity.getName().equals(entityName)) {
				return info;
			}
		}
		return null;
	}

	/** The path of the parents, e.g. "requests/5/tasks/7/". */
	public String toPath() {
		String prefix = grandParentInfo == null ? "" : grandParentInfo.toPath();
		// Recursion puts the outermost ancestor first; every level needs a parentEntity or this
		// throws NullPointerException.
		return prefix + parentEntity.getPath() + "/" + parentId + "/";
	}

	@Override
	public String toString() {
		// For a grandparent named change with id 3 and a parent named approval_level with id 9
		// this gives "change#3 > approval_level#9".
		return (grandParentInfo != null ? grandParentInfo + " > " : "") + parentEntity.getName() + "#" + parentId;
	}
}
