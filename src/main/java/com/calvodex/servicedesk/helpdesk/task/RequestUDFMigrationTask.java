/*
 * Runs the request UDF migration once for each helpdesk returned by MDHSettings, switching the
 * thread-local helpdesk for each one and restoring the caller's helpdesk in the finally block.
 * Progress lives in GlobalConfig rows under category RequestUDFMigration. A global IS_COMPLETED
 * flag skips the whole run, and a per-helpdesk IS_COMPLETED_FOR_PORTAL flag skips portals already
 * done. The caller's RequestConversationMigrationTask is passed into the migration and checked for
 * its time limit, so a run can stop partway and resume on unfinished portals later. When the util
 * reports every portal complete, dropOldUDFTables is called with a null helpdesk and the global
 * flag is set.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFScheduleTaskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestUDFMigrationTask
{
	private Logger logger = Logger.getLogger(RequestUDFMigrationTask.class.getName());
	
	public RequestUDFMigrationTask()
	{
		logger.log(Level.INFO, "RequestUDFMigrationTask instantiated");
	}
	
	public void startRequestUDFMigration(RequestConversationMigrationTask requestConversationMigrationTask) throws Exception
	{
		// Saved so the finally block can put back the caller's helpdesk, because the loop
		// overwrites it for each portal.
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		
		logger.log(Level.INFO, "Request UDF Migration Task started");
		
		try
		{
			Map helpdeskMap=MDHSettings.getInstance().getAllHelpdeskNames();
			
			// When the global flag is set the method returns at once; the finally block still
			// restores the helpdesk.
			if(RequestUDFScheduleTaskUtil.getInstance().getGlobalConfigParam("RequestUDFMigration", "IS_COMPLETED", null))
			{
				return;
			}
			
			// Cached GlobalConfig data is dropped after each flag write, so cached copies do not
			// keep the old PARAMVALUE.
			List<String> tablesToDropCahe = new ArrayList<>();
			
			tablesToDropCahe.add("GlobalConfig");
			
			Iterator itr = helpdeskMap.keySet().iterator();
			
			while(itr.hasNext())
			{
				Long helpdeskID = (Long) itr.next();
				
				// The per-portal check and migration below run with this portal as the
				// thread-local helpdesk.
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				
				// An exception for one portal is logged and the loop moves on. That portal's flag
				// stays unset, so a later run retries it.
				try
				{
					if(RequestUDFScheduleTaskUtil.getInstance().getGlobalConfigParam("RequestUDFMigration", "IS_COMPLETED_FOR_PORTAL", MDHThreadLocal.getHelpdesk()))
					{
						continue;
					}

					logger.log(Level.SEVERE, "Migration has been started for the portal : {0}", new Object[] { helpdeskID});
					
					RequestUDFScheduleTaskUtil.getInstance().migrateRequestUDF(requestConversationMigrationTask);
					
					// Returning here skips the remaining portals and the all-portals step. The
					// current portal is not marked done, and the closing "completed" log is not
					// reached.
					if(requestConversationMigrationTask.isTimeLimitExceeded())
					{
						logger.log(Level.SEVERE, "Skipping the further processing since the migration has exceeded the time limit");
						
						return;
					}
					
					logger.log(Level.SEVERE, "Migration has been completed for the portal : {0}", new Object[] { helpdeskID});
					
					// Only an error-free migration goes on to alter columns, drop old tables and
					// mark the portal done. Otherwise a notification is sent and the portal stays
					// pending.
					if(!RequestUDFScheduleTaskUtil.getInstance().isAnyErrorOccurred(helpdeskID))
					{
						// Tables whose alter or drop step failed are collected here. They are
						// reported, but they do not stop the portal from being marked complete.
						ArrayList<String> exceptionOccurredTables = new ArrayList();
						
						try
						{
							RequestUDFScheduleTaskUtil.getInstance().alterExistingTableAndColumns(exceptionOccurredTables);
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "Error occured while altering the existing Columns");
						}
						
						try
						{
							// If this call throws, the list keeps whatever the alter step added.
							exceptionOccurredTables = RequestUDFScheduleTaskUtil.getInstance().dropOldUDFTables(helpdeskID,exceptionOccurredTables);
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "Error while deleting the old tables for portal {0}", new Object[] { helpdeskID});
						}
						
						if(exceptionOccurredTables!=null && !exceptionOccurredTables.isEmpty())
						{
							RequestUDFScheduleTaskUtil.getInstance().notifySystemErrorIfPresent(exceptionOccurredTables, (String) helpdeskMap.get(helpdeskID),helpdeskID);
						}
						
						// Sets PARAMVALUE to "true" on the GlobalConfig row that matches this
						// category, this parameter and this helpdesk id.
						UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
						
						Criteria crit= new Criteria(new Column("GlobalConfig", "CATEGORY"), "RequestUDFMigration" , 2 , false);
						
						crit = crit.and(new Criteria(new Column("GlobalConfig", "PARAMETER"), "IS_COMPLETED_FOR_PORTAL", 2,false));
						
						crit = crit.and(new Criteria(new Column("GlobalConfig", "HELPDESKID"), helpdeskID, 0));
						
						updateQuery.setCriteria(crit);
						
						updateQuery.setUpdateColumn("PARAMVALUE", "true");
						
						DataAccess.update(updateQuery);
						
						CacheManager.getCacheRepository().removeCachedData(tablesToDropCahe);
					}
					else
					{
						RequestUDFScheduleTaskUtil.getInstance().notifySystemErrorIfPresent(null, (String) helpdeskMap.get(helpdeskID), helpdeskID);
					}
					
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Error while handling migration for the portal : {0}", new Object[]{helpdeskID});
					
					e.printStackTrace();
				}
			}
			
			if(RequestUDFScheduleTaskUtil.getInstance().isMigrationCompletedForAllportals())
			{
				ArrayList<String> exceptionOccurredTables = RequestUDFScheduleTaskUtil.getInstance().dropOldUDFTables(null, new ArrayList());
				
				if(!exceptionOccurredTables.isEmpty())
				{
					// This notification is not tied to one portal, so the default helpdesk is set
					// as context first.
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					
					RequestUDFScheduleTaskUtil.getInstance().notifySystemErrorIfPresent(exceptionOccurredTables, null,null);
				}

				UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
				
				Criteria crit= new Criteria(new Column("GlobalConfig", "CATEGORY"), "RequestUDFMigration" , 2,false);
				
				crit = crit.and(new Criteria(new Column("GlobalConfig", "PARAMETER"), "IS_COMPLETED", 2,false));
				
				updateQuery.setCriteria(crit);
				
				// Sets the global IS_COMPLETED flag, so later runs return at the first check.
				updateQuery.setUpdateColumn("PARAMVALUE", true);
				
				DataAccess.update(updateQuery);
				
				CacheManager.getCacheRepository().removeCachedData(tablesToDropCahe);
				
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while runningRequest UDF Migration Task");
			e.printStackTrace();
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}
		
		logger.log(Level.INFO, "Request UDF Migration Task completed");
	}
}
