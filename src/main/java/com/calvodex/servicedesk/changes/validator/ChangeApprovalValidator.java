/*
 * Validates change approval levels sent through the API, on top of the shared checks in
 * MLAModuleValidator. When a level is added, it rejects a stage the change has already passed,
 * unless the request carries COPY_CHANGE. It also limits a numeric rule value to four allowed
 * numbers. Resetting levels is allowed only when isStageVisited shows that the change came back
 * to, or moved on from, the lowest requested stage. isStageVisited reads the change's
 * ChangeStatusComments rows in COMMENTID order, and getInstance hands out one shared instance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class ChangeApprovalValidator extends MLAModuleValidator
{
    /**
     * Created on the first call to getInstance and reused by every later call.
     */
    private static ChangeApprovalValidator changeApprovalValidator = null;
    protected ChangeApprovalValidator(){
        
    }
    public static ChangeApprovalValidator getInstance()
    {
        if(changeApprovalValidator==null)
        {
            changeApprovalValidator=new ChangeApprovalValidator();
        }
        return changeApprovalValidator;
    }
    public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest apiRequest) throws Exception {

    }
    @Override
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest apiRequest) throws Exception {
        super.validateApprovalLevel(diff, currentBean, apiRequest);
        // The stage checks apply only to additions; on other operations only the rule check below
        // runs.
        if(EntityOperation.ADD.equals(apiRequest.operation)){
            Long stageId = (Long) apiRequest.getTransientValue("stageid");
            String stageName=(String) CMQueryUtil.getInstance().getAllStageIDWithName().get(stageId);
            // The id is parsed from toString, so any transient value whose text is a long is
            // accepted.
            Long changeId = Long.parseLong(apiRequest.getTransientValue("approval_module_id").toString());
            // Requests marked COPY_CHANGE skip the crossed-stage check.
            if(apiRequest.getTransientValue("COPY_CHANGE")==null && ChangeODAPIUtil.getInstance().hasStageCrossed(changeId,stageName)){
                throw new SDPAPIException("api.mla.change.stageid.not.valid",4201,"approval");
            }
        }
        String rule = currentBean.getJSONObject("rule").getString("value");
        // Non-numeric rule values pass this check, but a numeric value must be exactly 33, 50, 75
        // or 100, so "40" or "033" is rejected.
        if(StringUtil.isNumeric(rule) && !"33".equals(rule) && !"50".equals(rule) && !"75".equals(rule) && !"100".equals(rule)){
            throw new SDPAPIException("api.mla.change.incorrect.rule",4201,"approval");
        }

    }

    public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {        
            Long changeId=(Long)apiRequest.getTransientValue("approval_module_id");
            JSONArray stageId=(JSONArray)apiRequest.getTransientValue("stageid");
            // An empty stage array makes isStageVisited throw at getLong(0) rather than return
            // false.
            boolean isValid=isStageVisited(changeId,stageId);
            if(!isValid)
                throw new SDPAPIException("api.mla.change.stage.not.revisited",4201,"approval_level");
    }
    
    public boolean validateStageId(Long stageId) throws Exception{
        ReadOnlyMap <Long,String>stageMap = ChangeAdminUtil.getInstance().getAllStageIDWithName();
        // Only the key set is consulted; the stage names play no part.
        return stageMap.containsKey(stageId);
    }
    // True once the earliest of the given stages has been visited and then left or entered again
    public boolean isStageVisited(Long changeId,JSONArray stageIds) throws Exception {
        boolean isValid=true;
        // Only the smallest stage id in the array is checked; for [7, 4, 9] the loop leaves 4.
        Long stageId=stageIds.getLong(0);
        for(int i=0;i<stageIds.length();i++){
            Long currstageId=stageIds.getLong(i);
            if(stageId>currstageId){
                stageId=currstageId;
            }
        }
        boolean isVisitedOnce=false;
        boolean isVisitingAgain=false;
        DataObject changeStatusDObj = getChangeStatusDObj(changeId);
        Long previousStage = 0l;
        Iterator<Row> iter = changeStatusDObj.getRows("ChangeStatusComments");
        while(iter.hasNext()){
            Row row = iter.next();
            Long currentStageId=(Long) row.get("WFSTAGEID");
            // Once the stage has been seen, a later row for it right after a different stage
            // counts as a return. A last row on another stage counts as having left it.
            // Consecutive rows on the same stage trigger neither. For stage 4, the sequence 4, 4,
            // 6 gives true at the last row, while 6, 4 or a lone 4 gives false.
            if(isVisitedOnce && (currentStageId.equals(stageId) && !previousStage.equals(stageId) || (!iter.hasNext() && !currentStageId.equals(stageId)))){
                isVisitingAgain=true;
                break;
            }
            // Set after the test above, so the first matching row can never itself count as a
            // return.
            if(currentStageId.equals(stageId)){
                isVisitedOnce=true;
            }
            previousStage=currentStageId;
        }
        if(!isVisitingAgain){
            isValid=false;
        }
        return isValid;
    }
    private DataObject getChangeStatusDObj(Long changeId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeStatusComments"));
        sql.addSelectColumn(new Column("ChangeStatusComments", "*"));
        sql.setCriteria(new Criteria(new Column("ChangeStatusComments", "CHANGEID"), changeId, 0));
        // isStageVisited reads the rows in this order as the change's stage history.
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTID"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        return dobj;
    }
    
}
