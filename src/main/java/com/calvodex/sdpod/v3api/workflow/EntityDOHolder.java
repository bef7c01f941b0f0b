/*
 * Carries the record a workflow works on: the entity, the bean being saved and the stored bean.
 * Only the new bean can be replaced, so actions may swap in a changed bean while the entity and
 * old bean stay fixed for the run.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** The record a workflow runs on: its entity, the new bean (as being saved) and the old bean (as stored). */
public class EntityDOHolder
{
	private final Entity entity;
	private EntityBeanObject newEntityObject;
	private final EntityBeanObject oldEntityObject;

	public EntityDOHolder(Entity entity, EntityBeanObject newEntityObject, EntityBeanObject oldEntityObject)
	{
		this.entity = entity;
		this.newEntityObject = newEntityObject;
		this.oldEntityObject = oldEntityObject;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public EntityBeanObject getNewEntityObject()
	{
		return newEntityObject;
	}

	public void setNewEntityObject(EntityBeanObject newEntityObject)
	{
		this.newEntityObject = newEntityObject;
	}

	public EntityBeanObject getOldEntityObject()
	{
		return oldEntityObject;
	}
}
