/*
 * Builds and runs an internal GET or DELETE v3 call on one entity record as the system user. A
 * call is built through InternalAPICallBuilder, whose factory methods fix the operation, and build
 * requires an entity. invoke picks the delete or get API and wraps the returned request in an
 * InternalAPICallResult. That result reads the success flag, the raw API result and the output
 * data from the request.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A v3 API call made from inside a workflow (reading an SLA action, deleting a notification
 * template ...), run as the system user without authorization checks.
 */
public class InternalAPICallDetail
{
	private static final Logger LOGGER = Logger.getLogger(InternalAPICallDetail.class.getName());

	private final Entity entity;
	private final Long entityId;
	private final EntityOperation operation;

	private InternalAPICallDetail(Entity entity, Long entityId, EntityOperation operation)
	{
		this.entity = entity;
		this.entityId = entityId;
		this.operation = operation;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public Long getEntityId()
	{
		return entityId;
	}

	public EntityOperation getOperation()
	{
		return operation;
	}

	public InternalAPICallResult invoke() throws Exception
	{
		Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
		APIRequest request;
		// Every operation other than DELETE goes through the GET API, so the operation fixed by
		// the builder decides which call is made.
		if (operation == EntityOperation.DELETE)
		{
			request = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityId, null, systemUser, true, false, false, null);
		}
		else
		{
			request = SDPAPIUtil.invokeGetAPI(entity.getName(), entityId, null, systemUser, true, false, false, null);
		}
		return new InternalAPICallResult(this, request);
	}

	public static class InternalAPICallBuilder
	{
		private final Entity entity;
		private final Long entityId;
		private final EntityOperation operation;

		private InternalAPICallBuilder(Entity entity, Long entityId, EntityOperation operation)
		{
			this.entity = entity;
			this.entityId = entityId;
			this.operation = operation;
		}

		public static InternalAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityId)
		{
			return new InternalAPICallBuilder(entity, entityId, EntityOperation.GET);
		}

		public static InternalAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long entityId)
		{
			return new InternalAPICallBuilder(entity, entityId, EntityOperation.DELETE);
		}

		public InternalAPICallDetail build()
		{
			// Only the entity is checked; a null entity id is passed on to the API call unchanged.
			if (entity == null)
			{
				throw new IllegalStateException("Entity is required for an internal API call");
			}
			return new InternalAPICallDetail(entity, entityId, operation);
		}

		public InternalAPICallResult buildAndInvoke() throws Exception
		{
			return build().invoke();
		}
	}

	public static class InternalAPICallResult
	{
		private final InternalAPICallDetail detail;
		private final APIRequest request;

		InternalAPICallResult(InternalAPICallDetail detail, APIRequest request)
		{
			this.detail = detail;
			this.request = request;
		}

		public boolean isAPICallSuccessfull()
		{
			return SDPAPIUtil.isAPICallSuccessfull(request);
		}

		public APIResult getApiResult()
		{
			return request.result;
		}

		/** The record the call returned (for a GET), or the whole result JSON. */
		public Object getOutputData()
		{
			try
			{
				// The result JSON is fetched for the operation that was run; any failure while
				// reading it is logged and turned into null.
				JSONObject json = request.result.er.getResultJSON(detail.operation);
				// When the JSON holds an object under the entity's name, e.g. key request for the
				// request entity, that inner record is returned; otherwise the whole JSON,
				// possibly null.
				if (json != null && json.optJSONObject(detail.entity.getName()) != null)
				{
					return json.getJSONObject(detail.entity.getName());
				}
				return json;
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Could not read internal API result", e);
				return null;
			}
		}
	}
}
