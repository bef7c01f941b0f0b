/*
 * Declares string constants for role and permission names. They fall into groups: built-in roles,
 * configuration rights, view scopes, request actions, and module rights for problems, changes,
 * projects, releases, CMDB and contracts. As interface fields they are implicitly public, static
 * and final, so a class can read them by name or bring them into scope by implementing the
 * interface. At a check only the string value counts; getUserTemplatesJSON, for example, tests the
 * literal "CreateRequests", which is the value of CREATEREQUESTS.
 */
package com.calvodex.servicedesk.utils;

/**
 * Holds constants only and no methods, so implementing it adds nothing but these names.
 */
public interface SDPRoleConstantsForWf {

	/**
	 * Built-in role names, up to and including the co-ordinator role.
	 */
	public static final String TECHNICIAN = "Technician";
	public static final String REQUESTER = "Requester";
	public static final String SDADMIN = "SDAdmin";
	public static final String SDSITEADMIN = "SDSiteAdmin";
	public static final String SDGUEST = "SDGuest";
	public static final String SDREPORT = "SDReport";
	public static final String SDCHANGEMANAGER = "SDChangeManager";
	public static final String SDAPPROVEPO = "SDApprovePO";
	public static final String SDASSETMANAGER = "SDAssetManager";
	/**
	 * The value has a hyphen that the constant name drops, so any match must use the value exactly
	 * as written.
	 */
	public static final String SDCOORDINATOR = "SDCo-ordinator";
	/**
	 * Configuration rights for each module. The *CONFIG and CONFIGURE* pairs are separate strings,
	 * not aliases of each other.
	 */
	public static final String HELPDESKCONFIG = "HelpdeskConfig";
	public static final String ANNOUNCEMENTCONFIG = "AnnouncementConfig";
	public static final String ASSETCONFIG = "AssetConfig";
	public static final String PURCHASECONFIG = "PurchaseConfig";
	public static final String CONTRACTCONFIG = "ContractConfig";
	public static final String CONFIGUREASSET = "ConfigureAsset";
	public static final String CONFIGUREPURCHASE = "ConfigurePurchase";
	public static final String CONFIGURECONTRACT = "ConfigureContract";
	public static final String CONFIGUREHELPDESK = "ConfigureHelpdesk";
	public static final String CONFIGUREPRODUCT = "ConfigureProduct";
	public static final String CONFIGUREVENDOR = "ConfigureVendor";
	public static final String CONFIGUREDELEGATION = "ConfigureDelegation";
	/**
	 * This value and the restrict-site one below contain spaces, unlike the single-word role
	 * names. The trailing blanks after the declaration lie outside the string.
	 */
	public static final String RESOURCES_NOT_IN_ANY_SITE = "Resources not in any site";    
	
	public static final String RESTRICT_SITE_ACCESS = "Restrict site access";
	/**
	 * Scope rights that decide which requests and changes are visible.
	 */
	public static final String VIEWSCOPEDREQ = "ViewScopedReq";
	public static final String VIEWQUEUEREQ = "ViewQueueReq";
	public static final String VIEWASSOCIATEDSITEDATA = "ViewAssociatedSiteData";
	/**
	 * This constant and the next one hold the same string, so either name matches the same
	 * permission.
	 */
	public static final String VIEWREQUESTSNOTINANYSITE = "ViewRequestsNotInAnySite";
	public static final String VIEW_REQUESTS_NOT_IN_ANY_SITE = "ViewRequestsNotInAnySite";
	public static final String VIEWSCOPEDCHANGE = "ViewScopedChange";
	public static final String VIEWQUEUECHANGE = "ViewQueueChange";
	public static final String VIEWDEPARTMENTREQUESTS = "ViewDeptRequests";
	public static final String VIEWSITEREQUESTS = "ViewSiteRequests";
	/**
	 * Separate rights for request-handling steps such as resolving, closing, reopening and
	 * merging.
	 */
	public static final String RESOLVINGREQUEST = "ResolvingRequest";
	public static final String CLOSINGREQUEST = "ClosingRequest";
	public static final String DISABLINGSTOPTIMER = "DisablingStopTimer";
	public static final String REOPENINGREQUEST = "ReOpeningRequest";
	public static final String MODIFYAPPROVERS = "ModifyApprovers";
	public static final String ADDWORKLOG = "AddWorklog";
	public static final String MODIFYINGDUETIME = "ModifyingDueTime";
	public static final String MODIFYRESOLUTION = "ModifyResolution";
	public static final String EDITINGREQUESTER = "EditingRequester";
	public static final String MERGINGREQUESTS = "MergingRequests";
	public static final String ADDINGREQUESTER = "AddingRequester";
	public static final String MODIFYREQUESTS = "ModifyRequests";
	public static final String MODIFYPROBLEMS = "ModifyProblems";
	public static final String MODIFYCHANGES = "ModifyChanges";
	public static final String DELETEREQUESTS = "DeleteRequests";
	/**
	 * Here the name and value differ: this holds "EditingClosedRequest", and the two note
	 * constants hold "EditDeleteOwnNotes" and "DeletingOthersNotes". Search by value when tracing
	 * a check.
	 */
	public static final String MODIFYCLOSEDREQUESTS = "EditingClosedRequest";
	public static final String MODIFYDELETEOWNNOTES = "EditDeleteOwnNotes";
	public static final String MODIFYDELETEOTHERSNOTES = "DeletingOthersNotes";
	/**
	 * View and create rights per module. CREATEREQUESTS is among the role strings that
	 * getUserTemplatesJSON tests.
	 */
	public static final String VIEWREQUESTS = "ViewRequests";
	public static final String VIEWCHANGES = "ViewChanges";
	public static final String VIEWPROBLEMS = "ViewProblems";
	public static final String VIEWINVENTORYWS = "ViewInventoryWS";
	public static final String VIEWSOLUTIONS = "ViewSolutions";
	public static final String VIEWCONTRACT = "ViewContract";
	public static final String VIEWPURCHASEORDER = "ViewPurchaseOrder";
	public static final String CREATEREQUESTS = "CreateRequests";
	public static final String CREATEPROBLEMS = "CreateProblems";
	public static final String CREATECHANGES = "CreateChanges";
	public static final String DELETINGOTHERSTIMEENTRY = "DeletingOthersTimeEntry";
	public static final String ASSIGNINGTECHNICIAN = "AssigningTechnician";
	public static final String VIEWREPORTS = "ViewReports";
	public static final String CREATEREPORTS = "CreateReports";
	public static final String MODIFYREPORTS = "ModifyReports";
	public static final String DELETEREPORTS = "DeleteReports";
	public static final String REPORTCONFIGADMIN = "ReportConfigAdmin";
	/**
	 * Two distinct remote-control strings; one is prefixed SD, and neither value matches the
	 * other.
	 */
	public static final String REMOTE_CONTROL = "RemoteControl";
	public static final String SDREMOTE_CONTROL = "SDRemoteControl";
	public static final String EDITWORKLOG = "EditWorklog";
	public static final String VIEWWORKLOG = "ViewWorklog";
	public static final String DELETEWORKLOG = "DeleteWorklog";
	public static final String LIVE_CHAT_AGENT = "LiveChatAgent";
	public static final String CREATEPURCHASEORDER = "CreatePurchaseOrder";
	public static final String MODIFYPURCHASEORDER = "ModifyPurchaseOrder";
	public static final String DELETEPROBLEMS = "DeleteProblems";
	public static final String DELETECHANGES = "DeleteChanges";
	/**
	 * Project rights come in three tiers (project, milestone and task), each with a full-control
	 * string plus view, add, edit and delete.
	 */
	public static final String PROJECTFULLCONTROL = "ProjectFullControl";
	public static final String VIEWPROJECT = "ViewProject";
	public static final String ADDPROJECT = "AddProject";
	public static final String EDITPROJECT = "EditProject";
	public static final String DELETEPROJECT = "DeleteProject";
	public static final String MILESTONEFULLCONTROL = "MileStoneFullControl";
	public static final String VIEWMILESTONE = "ViewMileStone";
	public static final String ADDMILESTONE = "AddMileStone";
	public static final String EDITMILESTONE = "EditMileStone";
	public static final String DELETEMILESTONE = "DeleteMileStone";
	public static final String PROJECTTASKFULLCONTROL = "ProjectTaskFullControl";
	public static final String VIEWPROJECTTASK = "ViewProjectTask";
	public static final String ADDPROJECTTASK = "AddProjectTask";
	public static final String EDITPROJECTTASK = "EditProjectTask";
	public static final String DELETEPROJECTTASK = "DeleteProjectTask";
	/**
	 * Visibility scopes: all projects, or only associated projects, milestones and tasks.
	 */
	public static final String VIEWALLPROJECTS = "ViewAllProjects";
	public static final String VIEWASSOCIATEDPROJECTS = "ViewAssociatedProjects";
	public static final String VIEWASSOCIATEDMILESTONES = "ViewAssociatedMilestones";
	public static final String VIEWASSOCIATEDTASKS = "ViewAssociatedTasks";
	/**
	 * Release-manager role followed by its modify, view, create and delete rights.
	 */
	public static final String SDRELEASEMANAGER = "SDReleaseManager";
	public static final String MODIFYRELEASES = "ModifyReleases";
	public static final String VIEWRELEASES = "ViewReleases";
	public static final String CREATERELEASES = "CreateReleases";
	public static final String DELETERELEASES = "DeleteReleases";
	/**
	 * Both values contain spaces, like the site strings above.
	 */
	public static final String REPORTING_TO = "Reporting To";
	public static final String DEPTHEAD = "Dept Head";
	/**
	 * The value is "SolutionsApprove", plural, while the name is singular.
	 */
	public static final String SOLUTIONAPPROVE = "SolutionsApprove";
	/**
	 * CMDB admin and manager roles, followed by the CMDB rights.
	 */
	public static final String SDCMDBADMIN = "SDCMDBAdmin";
	public static final String SDCMDBMANAGER = "SDCMDBManager";
	public static final String VIEWCMDB = "ViewCMDB";
	public static final String MODIFYCMDB = "ModifyCMDB";
	public static final String DELETECMDB = "DeleteCMDB";
	public static final String CREATECMDB = "CreateCMDB";
	public static final String CONFIGURECMDB = "ConfigureCMDB";
	/**
	 * Contract rights, kept apart from the CONTRACTCONFIG and CONFIGURECONTRACT strings above.
	 */
	public static final String CREATECONTRACT = "CreateContract";
	public static final String MODIFYCONTRACT = "ModifyContract";
	public static final String DELETECONTRACT = "DeleteContract";
}
