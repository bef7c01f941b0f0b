/*
 * Checks a resource section's question layout once the default validation has passed. Each
 * question association needs a question and a 1-based row and column. Positions form a grid one
 * column wide, or two when is_expandable is true, and rows must fill from the top with no gaps and
 * no shared cells. validate drives the per-item checks and calls checkOrder against a grid it
 * fills as it goes, so each item is checked only against earlier items. When question_associations
 * changed, findDiffinQuestionAssociations picks out the newly placed questions, which are then
 * checked for conflicts in the templates that use this section.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceSectionValidator extends DefaultEntityValidator{
	
	public ResourceSectionValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String,FieldDiff> diff,EntityBeanObject currentBean,APIRequest apiRequest) throws Exception{
		
		// The section rules run only when the default validation succeeded; a false result is
		// returned unchanged.
		boolean validInput = super.validate(diff, currentBean, apiRequest);
		boolean is_expandable = currentBean.getBoolean("is_expandable");
		int column_size = is_expandable?2:1;	

		try {
			if(validInput){		
				JSONArray question_associations = currentBean.optJSONArray("question_associations");
				if(question_associations!=null){
					// One row per association is the most rows a layout can need. A row or column
					// outside the grid makes array access throw, and the catch below turns that
					// into a position error. Example: three associations that are not expandable
					// give a 3x1 grid, so row 4 or column 2 fails.
					boolean[][] grid = new boolean[question_associations.length()][column_size];
					for(int i=0; i<question_associations.length();i++){
						JSONObject question_asscn = question_associations.getJSONObject(i);
						if(question_asscn.optJSONObject("question")==null){
							throw new SDPAPIException(4001, "question");
						}
						if(question_asscn.optJSONObject("position")==null){
							throw new SDPAPIException(4001, "position");
						}
						JSONObject position = question_asscn.getJSONObject("position");
						// optString yields an empty string for a missing key, so this rejects an
						// absent row or column before getInt runs.
						if(position.optString("row").equals("") || position.optString("column").equals("")){
							throw new SDPAPIException(4001, "position");
						}
						// Positions arrive 1-based. A 0 in either value becomes -1, which skips
						// checkOrder and then fails the grid write below as an index error.
						int row = position.getInt("row")-1;
						int column = position.getInt("column")-1;
						JSONObject questionObj = question_asscn.getJSONObject("question");
						Long qnId = questionObj.getLong("id");
						if(row!=-1 && column!=-1){
							checkOrder(grid,qnId,row,column);
						}
						if(!ResourceQuestionUtil.getInstance().isValidResourceQuestion(qnId)){
							throw new SDPAPIException("api.question.id.not.exists", 4001);
						}
						// The cell is marked only after checkOrder, so checkOrder sees just the
						// cells taken by earlier associations.
						grid[row][column]=true;
					}

					// The conflict check runs only for question ids that
					// findDiffinQuestionAssociations reports as new or newly placed; an empty list
					// skips the template lookups.
					if(diff!= null && !diff.isEmpty() && diff.containsKey("question_associations")){
						FieldDiff qnsDiff = diff.get("question_associations");
						Long resSectionId = currentBean.getLong("id");
						ArrayList<Long> resQns = findDiffinQuestionAssociations((JSONArray)qnsDiff.getOldValue(), (JSONArray)qnsDiff.getNewValue());
						if(resQns.size()>0){
							ArrayList<Long> associatedTemplates = ResourceQuestionUtil.getInstance().getAssociatedTemplates(resSectionId);
							String errorMsg = ResourceQuestionUtil.getInstance().checkQuestionConflictInAssociatedTemplates(resQns, resSectionId, associatedTemplates, false);
							// An empty message means no conflict; any other text is raised with
							// code 4004.
							if(!errorMsg.equals("")){
								throw new SDPAPIException(errorMsg, 4004);
							}
						}
					}	
				}

			}
		}
			catch(IndexOutOfBoundsException ex){
				throw new SDPAPIException(4001, "position");
			}

		return validInput;
	}
	
	
	/**
	 * Returns the ids of questions in the new list that were absent from the old list, or that had
	 * both row and column at -1 before and have neither at -1 now. The raw position values are
	 * compared here, not the 0-based ones, and old entries are keyed by the question id string.
	 * Example: old q7 at (-1,-1) and new q7 at (2,1) yields q7, and a new q9 not in the old list
	 * yields q9. q7 moving from (1,1) to (2,1) yields nothing.
	 */
	public ArrayList<Long> findDiffinQuestionAssociations(	JSONArray old_qn_associations, JSONArray new_qn_associations) throws Exception{
		
		JSONObject oldResSectionObj = new JSONObject();
		ArrayList<Long> modifiedQuestionsList = new ArrayList<>();
		for (int index = 0; index < old_qn_associations.length(); index++) {
				
			JSONObject associationObj = old_qn_associations.getJSONObject(index);
			// Associations whose question is not a JSON object are skipped in both lists.
			if(associationObj.opt("question") instanceof JSONObject)
				oldResSectionObj.put(String.valueOf(associationObj.getJSONObject("question").get("id")), associationObj.getJSONObject("position"));		
		}

		for (int index = 0; index < new_qn_associations.length(); index++) {
				
			JSONObject associationObj = new_qn_associations.getJSONObject(index);

			if(associationObj.opt("question") instanceof JSONObject){
				Long questionId = associationObj.getJSONObject("question").getLong("id");
				if(oldResSectionObj.has(questionId.toString())){
					if(associationObj.getJSONObject("position").getInt("row") != -1){
						if((oldResSectionObj.getJSONObject(questionId.toString()).getInt("row") == -1)){
							if(associationObj.getJSONObject("position").getInt("column") != -1){
								if(oldResSectionObj.getJSONObject(questionId.toString()).getInt("column") == -1){	
									modifiedQuestionsList.add(questionId);
								}
							}
						}
					}
				}
				else{
					modifiedQuestionsList.add(questionId);
				}
			}
		}

		return modifiedQuestionsList;
	}
	/**
	 * Throws on the first layout rule broken by placing a question at 0-based (row, col), and
	 * returns true otherwise. A taken cell raises the same-position error with the 1-based row,
	 * column and question id. Every row above must already hold a question, or the missingrow
	 * error names it; a taken cell in any lower row raises the ordering error. Example: with only
	 * row 1 filled, placing row 3 fails missingrow for row 2. With rows 1 and 2 filled, placing
	 * row 1 column 2 fails ordering.
	 */
	private  Boolean checkOrder(boolean[][] grid, Long questionId, int row, int col) throws Exception {
		ArrayList<Object> paramList = new ArrayList<Object>();
		int gridLength = grid.length;
		// grid has at least one row here, because validate calls this only from inside its loop
		// over a non-empty array.
		int gridWidth = grid[0].length;	
		if(grid[row][col]){
			paramList.add(row+1+"");
			paramList.add(col+1+"");
			paramList.add("question Id:"+questionId.toString());
			throw new SDPAPIException("Two.fields.cannot.be.placed.in.same.position", paramList.toArray(),4001, "position");
		}
		for(int i=0;i<gridLength;i++) { 
			boolean rowEmpty=true;
			for(int j=0;j<gridWidth;j++) { 
				if(i == row) { 
					rowEmpty=false; 
					break;
				} else if(i<row) { 				
					if(grid[i][j]) {
						rowEmpty=false;
						break;
					}
					} else if(i>row) {			
						if(grid[i][j]) {
							paramList.add(row+1+"");
							paramList.add(col+1+"");
							throw new SDPAPIException("sdp.api.template.index.invalidorder.higherordercomesafterlowerorder", paramList, 4001, "position");
						}
						rowEmpty=false;
					}
				}
				if(rowEmpty){ 
					paramList.add(i+1+"");				
					throw new SDPAPIException("sdp.api.template.index.invalidorder.missingrow", paramList, 4001, "position"); 
				}
			} 
			return true;
		}
		
}
