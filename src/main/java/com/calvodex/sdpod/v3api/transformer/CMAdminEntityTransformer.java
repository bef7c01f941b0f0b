/*
 * Adds CAB member lists and change role xpaths to admin entities in API output. For a cab list,
 * initListRendering loads the members of every CAB on the page with one query and stores them on
 * the request as the transient value CABTOMEMBERSMAP. transformEntityJSON then reads that map for
 * each CAB row. It must therefore run after initListRendering on the same request, or no members
 * are attached. change_role rows get an xpath that points at where the role's user sits on a
 * change.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;

public class CMAdminEntityTransformer extends EntityTransformer {

	public CMAdminEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		super.initListRendering(apiRequest, resultObj);
		if (apiRequest.entity.getName().equals("cab")) {
			List<Long> resultList = new ArrayList<Long>(resultObj.keySet());
			// The long literal boxes to Long, so this removes the element 0, not the element at
			// index 0.
			resultList.remove(0L);		//skip the 0 id key
			SelectQuery sql = new SelectQueryImpl(Table.getTable("CABMembers"));
			sql.addSelectColumn(Column.getColumn("CABMembers", "CABID"));
			sql.addSelectColumn(Column.getColumn("CABMembers", "USERID"));
			// One query fetches the members of every listed CAB instead of one query per row.
			sql.setCriteria(new Criteria(new Column("CABMembers", "CABID"), resultList.toArray(), 8));
			// try-with-resources closes the record stream once grouping ends.
			try (Stream<Record> cabMembers = Records.query(sql).stream()) {
				HashMap<Long, ArrayList<Long>> cabToMembers = new HashMap<>();
				cabMembers.forEach(cabMembersRecord -> {
					Long cabId = cabMembersRecord.getAsLong("CABID");
					// Groups user ids by CAB id; the rows (5,10), (5,11), (6,10) give {5:[10,11],
					// 6:[10]}.
					ArrayList<Long> members = cabToMembers.getOrDefault(cabId, new ArrayList<>());
					members.add(cabMembersRecord.getAsLong("USERID"));
					cabToMembers.put(cabId, members);
				});
				apiRequest.setTransientValue("CABTOMEMBERSMAP", cabToMembers);
			}
		}
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The four built-in roles map to fixed paths; any other role is found by id, so id 7 gives
		// change.roles[?(@.role.id==7)].user.
		if ("change_role".equals(entityJSON.getEntityOrRelationName())) {
			String roleName = entityJSON.getString("internal_name");
			if (roleName.equals("CAB")) {
				entityJSON.put("xpath", "change.cabs");
			} else if (roleName.equals("ChangeOwner")) {
				entityJSON.put("xpath", "change.change_owner");
			} else if (roleName.equals("ChangeManager")) {
				entityJSON.put("xpath", "change.change_manager");
			} else if (roleName.equals("ChangeRequester")) {
				entityJSON.put("xpath", "change.change_requester");
			} else {
				Long roleId = entityJSON.getLong("id");
				entityJSON.put("xpath", "change.roles[?(@.role.id=="+roleId+")].user");
			}
		} else if ("cab".equals(entityJSON.getEntityOrRelationName()) && (apiRequest.authInfo != null && apiRequest.authInfo.isGetList)) {
			Object cabToMembersTransient = apiRequest.getTransientValue("CABTOMEMBERSMAP");
			// If initListRendering stored no map, this check fails and no members are added.
			if (cabToMembersTransient instanceof HashMap) {
				HashMap<Long, ArrayList<Long>> cabToMembers = (HashMap<Long, ArrayList<Long>>) cabToMembersTransient;
				Long cabId = entityJSON.getId();
				ArrayList<Long> members = cabToMembers.get(cabId);
				// A CAB with no member rows gets no members key at all, not an empty array.
				if (members != null) {
					JSONArray memberArray = new JSONArray();
					for (Long memberId : members) {
						// Each member id is expanded to partial user reference data.
						memberArray.put(APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), memberId));
					}
					entityJSON.put("members", memberArray);
				}
			}
		}
	}
}
