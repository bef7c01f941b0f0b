/*
 * Decides project access in layers. The ViewProjects role gates everything. A role named like the
 * permission then grants it on every project. Next comes ownership through ProjectDetails.OWNERID,
 * and for View permissions, membership rows in ProjectMembers. The same layers answer a
 * per-project check and a check for any visible project. They also build a Criteria that limits
 * list queries to the visible project ids.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Who may see and change projects. The projects tab needs the
 * ViewProjects role. Project owners may do everything in their project; members
 * (ProjectMembers: PROJECTID, USERID) may view it; ViewAllProjects and the other project roles
 * (e.g. EditProject) apply to every project.
 */
public class ProjectPermissionUtil {
	private static final Logger LOGGER = Logger.getLogger(ProjectPermissionUtil.class.getName());
	static final String MEMBERS = "ProjectMembers";
	private static ProjectPermissionUtil instance = null;

	/**
	 * Lazily creates the one shared instance under synchronization.
	 */
	public static synchronized ProjectPermissionUtil getInstance() {
		if (instance == null) {
			instance = new ProjectPermissionUtil();
		}
		return instance;
	}

	public boolean isUserAllowedToViewProjectsTab() {
		return isUserAllowedToViewProjectsTab(ServiceDeskUtil.getInstance().getUserId());
	}

	public boolean isUserAllowedToViewProjectsTab(Long userId) {
		try {
			// A null user or a failing role lookup both deny access instead of throwing.
			return userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects", userId);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Projects tab check failed for " + userId, e);
			return false;
		}
	}

	/** Same as the five-argument form for the logged-in user. */
	public boolean isUserPermittedTo(String permission, Long projectId, Long milestoneId, Long taskId) throws Exception {
		return isUserPermittedTo(ServiceDeskUtil.getInstance().getUserId(), permission, projectId, milestoneId, taskId);
	}

	/**
	 * True when the user may use the projects tab and holds the permission as a role, or owns the
	 * project, or (for viewing) is one of its members. Milestone and task ids narrow nothing more:
	 * their rights follow the project's.
	 */
	public boolean isUserPermittedTo(Long userId, String permission, Long projectId, Long milestoneId, Long taskId) throws Exception {
		if (!isUserAllowedToViewProjectsTab(userId)) {
			return false;
		}
		// The permission name is looked up directly as a role, so a user holding e.g. EditProject
		// passes for every project without the project being read.
		if (ServiceDeskUtil.getInstance().isUserContainsRole(permission, userId)) {
			return true;
		}
		// Without a project id, only a role can grant the permission.
		if (projectId == null) {
			return false;
		}
		DataObject project = DataAccessUtil.getInstance().get(ProjectUtil.TABLE, new Criteria(Column.getColumn(ProjectUtil.TABLE, "PROJECTID"), projectId, QueryConstants.EQUAL));
		// The user id is compared with the stored OWNERID, so a null owner never matches; a
		// missing project falls through to the membership check.
		if (!project.isEmpty() && userId.equals(project.getFirstRow(ProjectUtil.TABLE).get("OWNERID"))) {
			return true;
		}
		// Membership allows only permissions whose names start with View, e.g. ViewProject but not
		// EditProject.
		return permission.startsWith("View") && getMemberProjects(userId).contains(projectId);
	}

	/** True when the user may view all projects or owns or is a member of at least one. */
	public boolean canUserViewAnyProject(Long userId) throws Exception {
		if (!isUserAllowedToViewProjectsTab(userId)) {
			return false;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAllProjects", userId)) {
			// ViewAllProjects still gives false when no project exists at all.
			return !DataAccessUtil.getInstance().get(ProjectUtil.TABLE, (Criteria) null).isEmpty();
		}
		// Owning one project or belonging to one is enough.
		return !DataAccessUtil.getInstance().get(ProjectUtil.TABLE, new Criteria(Column.getColumn(ProjectUtil.TABLE, "OWNERID"), userId, QueryConstants.EQUAL)).isEmpty()
				|| !getMemberProjects(userId).isEmpty();
	}

	private List<Long> getMemberProjects(Long userId) throws Exception {
		List<Long> ids = new ArrayList<>();
		// A user with no membership rows gets an empty list.
		DataObject dobj = DataAccessUtil.getInstance().get(MEMBERS, new Criteria(Column.getColumn(MEMBERS, "USERID"), userId, QueryConstants.EQUAL));
		if (dobj.containsTable(MEMBERS)) {
			for (Iterator<Row> rows = dobj.getRows(MEMBERS); rows.hasNext(); ) {
				ids.add((Long) rows.next().get("PROJECTID"));
			}
		}
		return ids;
	}

	/**
	 * Criteria on the table's PROJECTID for the projects the logged-in user may see: all with
	 * ViewAllProjects, else owned or member projects; none without access to the projects tab.
	 */
	public Criteria getProjectListCriteria(String tableName) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Column projectColumn = Column.getColumn(tableName, "PROJECTID");
		if (!isUserAllowedToViewProjectsTab(userId)) {
			// A PROJECTID equal to null criteria stands for no visible project; the same form ends
			// the method when the user owns and belongs to nothing.
			return new Criteria(projectColumn, null, QueryConstants.EQUAL);
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAllProjects", userId)) {
			// NOT_EQUAL null is the criteria used for a user who may see all projects.
			return new Criteria(projectColumn, null, QueryConstants.NOT_EQUAL);
		}
		// The member list is reused and the owned ids appended to it; an id that is both owned and
		// joined appears twice, which does not change an IN match.
		List<Long> visible = getMemberProjects(userId);
		DataObject owned = DataAccessUtil.getInstance().get(ProjectUtil.TABLE, new Criteria(Column.getColumn(ProjectUtil.TABLE, "OWNERID"), userId, QueryConstants.EQUAL));
		if (owned.containsTable(ProjectUtil.TABLE)) {
			for (Iterator<Row> rows = owned.getRows(ProjectUtil.TABLE); rows.hasNext(); ) {
				visible.add((Long) rows.next().get("PROJECTID"));
			}
		}
		return visible.isEmpty() ? new Criteria(projectColumn, null, QueryConstants.EQUAL) : new Criteria(projectColumn, visible.toArray(), QueryConstants.IN);
	}
}
