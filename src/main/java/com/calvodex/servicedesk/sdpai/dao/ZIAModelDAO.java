/*
 * Stores trained Zia models and finds the one a module uses. Creating a model first marks every
 * stored model of the module inactive, then adds the new row as active. The active lookup still
 * picks the newest active row by created time rather than assuming there is one. The name-based
 * lookup resolves the module first through the module store.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;

import java.util.Iterator;

/**
 * Trained Zia models (table AI_ZIAModel: ID, MODULEID, MODELID, USERID, TRAININGID, OPERATION,
 * ACTIONNAME, CREATEDTIME, IS_ACTIVE). A module has one active model: the newest one stored.
 */
public class ZIAModelDAO {

	private static final ZIAModelDAO INSTANCE = new ZIAModelDAO();

	private ZIAModelDAO() {
	}

	public static ZIAModelDAO getInstance() {
		return INSTANCE;
	}

	/** Stores a new model as the module's active one; the module's older models become inactive. */
	public synchronized Long createModel(ModelParameter params) throws DataAccessException {
		DataObject old = DataAccessUtil.getInstance().get("AI_ZIAModel", new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), params.getModuleId(), 0));
		if (old.containsTable("AI_ZIAModel")) {
			for (Iterator<Row> it = old.getRows("AI_ZIAModel"); it.hasNext(); ) {
				Row r = it.next();
				r.set("IS_ACTIVE", Boolean.FALSE);
				old.updateRow(r);
			}
			DataAccessUtil.getInstance().update(old);
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("AI_ZIAModel");
		// ID is left null for the store to fill. The value returned is read back from this row
		// after the add.
		row.set("ID", null);
		row.set("MODULEID", params.getModuleId());
		row.set("MODELID", params.getModelId());
		row.set("USERID", params.getUserId());
		row.set("TRAININGID", params.getTrainingId());
		row.set("OPERATION", params.getOperation());
		row.set("ACTIONNAME", params.getActionName());
		row.set("CREATEDTIME", System.currentTimeMillis());
		row.set("IS_ACTIVE", Boolean.TRUE);
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return (Long) row.get("ID");
	}

	public ZIAModel getActiveModel(Long moduleId) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0).and(new Criteria(Column.getColumn("AI_ZIAModel", "IS_ACTIVE"), Boolean.TRUE, 0));
		Row newest = null;
		for (Row r : DataAccessUtil.rows(DataAccessUtil.getInstance().get("AI_ZIAModel", c), "AI_ZIAModel")) {
			// Strict greater-than keeps the first row met when two rows share a created time.
			if (newest == null || time(r) > time(newest)) {
				newest = r;
			}
		}
		if (newest == null) {
			return null;
		}
		ZIAModel model = new ZIAModel();
		model.put("id", newest.get("ID"));
		model.put("module", moduleId);
		model.put("model_id", newest.get("MODELID"));
		model.put("training", newest.get("TRAININGID"));
		model.put("operation", newest.get("OPERATION"));
		model.put("created_time", newest.get("CREATEDTIME"));
		return model;
	}

	private static long time(Row r) {
		Object t = r.get("CREATEDTIME");
		// A missing or non-numeric time counts as 0, so such a row loses to any dated one.
		return t instanceof Number ? ((Number) t).longValue() : 0L;
	}

	public ZIAModel getActiveModel(String moduleName, String action) throws DataAccessException {
		AIModule module = AIModuleDAO.getInstance().getModule(moduleName, action);
		return module == null ? null : getActiveModel(module.getId());
	}
}
