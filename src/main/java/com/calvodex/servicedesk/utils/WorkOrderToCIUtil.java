/*
 * Provides helpers for the configuration items (CIs) linked to a request. It offers a singleton
 * accessor, an order-sensitive comparison of old and new CI ID arrays, a cached per-request CI
 * limit read from global configuration, and two lookups that each turn one comma-separated list
 * into another with a single database query. The name-to-ID lookup reads the Resources table while
 * the ID-to-name lookup reads the CI table, so the two are not exact inverses. The lookups and the
 * limit getter catch every exception and fall back to an empty string or 0.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderToCIUtil {

    //For logging
    private static Logger logger = Logger.getLogger(WorkOrderToCIUtil.class.getName());

    /**
     * Lazily filled by getInstance; it may hold a subclass supplied through ServiceDeskUtil rather
     * than this class.
     */
    private static WorkOrderToCIUtil instance = null;

    /**
     * Asks ServiceDeskUtil for a class registered under WORKORDERTOCI_UTIL and falls back to this
     * class when none is returned; if the lookup throws, the error is logged and the current
     * value, possibly null, is returned.
     */
    public static WorkOrderToCIUtil getInstance() {
        try {
            if (instance == null) {
                // Called before getUtilClassInstance; its return value is not used.
                ServiceDeskUtil.getInstance();
                instance = (WorkOrderToCIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERTOCI_UTIL", null);
                if (instance == null) {
                    instance = new WorkOrderToCIUtil();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to instantiate class for WorkOrderToCIUtil:", e);
        }
        return instance;
    }

    /**
     * Compares element by element, so order matters: {1,2} against {2,1} counts as changed, while
     * two null arrays or two empty arrays do not. Elements are compared with Objects.equals, so
     * null entries match each other.
     */
    public boolean isCIAssociationChanged(Long[] oldCIs, Long[] newCIs) {

        boolean isChanged = false;


        if (oldCIs != null || newCIs != null) {

            if (oldCIs != null && newCIs == null) {

                isChanged = true;
            } else if (oldCIs == null && newCIs != null) {

                isChanged = true;
            } else {

                // Both arrays are non-null here, and a length difference alone counts as a change.
                if (oldCIs.length == newCIs.length) {

                    for (int i = 0; i < oldCIs.length; i++) {

                        if (!Objects.equals(oldCIs[i], newCIs[i])) {

                            isChanged = true;
                            break;
                        }
                    }
                } else {

                    isChanged = true;
                }
            }
        }

        return isChanged;
    }
    
    
    /**
     * Zero means not yet loaded, so a configured value of 0, or one that fails to parse, makes
     * every call re-read the configuration.
     */
    private int maxNumOfCIs = 0;
    
    /**
     * To get the maximum number of CIs to be associated with a request
     * @return Maximum number of CIs per request (as int)
     */
   public int  getMaxNumberOfCIsPerRequest() {
       
        try {
            if(maxNumOfCIs == 0) {
                String strMaxNumOfCIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Number_Of_CIs_per_Request", "Request");
                // A non-numeric value throws NumberFormatException, which the empty catch
                // swallows, leaving 0.
                maxNumOfCIs = Integer.parseInt(strMaxNumOfCIs);
            }
        }
        catch(Exception e) {
            
        }
        
        return maxNumOfCIs;
    }
   
   /**
    * To convert the given comma separated CI names into IDs
    * @param value CI Names (as comma separated string)
    * @return IDs as comma separated string
    */
   public String getIDsForCINames(String value) {
       
       String toReturn = "";
       // Names are split on commas without trimming, so "A, B" searches for " B" with a leading
       // space.
       String[] ciNames =  value!=null && !"".equals(value) ? value.split(",") : null;
       
       if(ciNames!=null && ciNames.length > 0) {
           
           try {
               
               SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
               sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
               sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
               sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
               // One query matches all the names at once; the output follows the order of the
               // returned rows, not the input, and names without a resource are simply absent.
               sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), ciNames, 8, false));

               DataObject dObj = DataAccessUtil.getInstance().get(sql);

               if(dObj.containsTable("Resources")) {
                   
                   Iterator rows = dObj.getRows("Resources");

                   while (rows.hasNext()) {

                       Row temp = (Row) rows.next();
                       Long ciid = (Long) temp.get("CIID");

                       // Each row adds its CIID plus a trailing comma, e.g. rows with CIID 5 and 9
                       // build "5,9,".
                       toReturn += ciid.toString()+",";
                   }
                   
                   // Strips the final comma, turning "5,9," into "5,9".
                   if(toReturn.length() > 1) {
                       toReturn = toReturn.substring(0, toReturn.length()-1);
                   }
               }
           }
           catch(Exception e) {
               logger.log(Level.SEVERE, "Unable to get the IDs for the given CI names:", e);
               // Any failure, including a row whose CIID is null, discards the partial output.
               toReturn = "";
               
           }
       }
       
       return toReturn;
   }
   
   
   /**
    * To get the CI/Device Names for the given comma separated IDs
    * @param value CI/Device IDs (as comma separated string)
    * @return CI/Device names (as comma separated string)
    */
   public String getNamesForCIIDs(String value) {
       
       String toReturn = "";
       // The criteria receive the raw split strings, e.g. "12,40" becomes {"12","40"}.
       String[] ciids =  value!=null && !"".equals(value) ? value.split(",") : null;
       
       if(ciids!=null && ciids.length > 0) {
           
           try {
               
               SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
               sql.addSelectColumn(Column.getColumn("CI", "CIID"));
               sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
               sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciids, 8));

               DataObject dObj = DataAccessUtil.getInstance().get(sql);

               if(dObj.containsTable("CI")) {
                   
                   Iterator rows = dObj.getRows("CI");

                   while (rows.hasNext()) {

                       Row temp = (Row) rows.next();
                       // Names come from the CI table, so IDs without a CI row produce no name and
                       // the output can be shorter than the input.
                       String ciName = temp.get("CINAME").toString();

                       toReturn += ciName+",";
                   }
                   
                   if(toReturn.length() > 1) {
                       toReturn = toReturn.substring(0, toReturn.length()-1);
                   }
               }
           }
           catch(Exception e) {
               
           }
       }
       
       // Empty for null or empty input and when the query returns no CI rows.
       return toReturn;
   }
   

}
