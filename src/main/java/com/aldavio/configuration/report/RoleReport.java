/*
 * Builds a spreadsheet of each admin role's allowed operations and per-plugin permissions, then
 * writes it through ReportUtil.writeToReport. generateReport calls init first, which loads role
 * configs into the static set and fills the static role-to-operations map; populateReportData then
 * reads both, so that order matters. Each role, plus an added TRADER entry, becomes one sheet
 * whose rows pair operations with plugin permissions side by side. Failures while loading roles or
 * writing the file are logged, not thrown.
 */
package com.aldavio.configuration.report;

import com.indigo.utils.Log;
import com.aldavio.admin.listeners.AdminRolesConfigListener;
import com.aldavio.audittrail.utils.AuditTrailUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.utils.role.PluginAccess;
import com.aldavio.utils.role.PluginAccessManager;
import com.aldavio.utils.role.Role;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleReport implements IReport
{
    /**
     * Role id to operations list, shared by all instances; createRoleToOperationAllowedMap adds or
     * overwrites entries and nothing here removes them.
     */
    private static Map<String,List<String>> roleToAllowedOperations = new HashMap<String,List<String>>();
    
    /**
     * Role configs loaded from /Administration/Admin Roles; if a load fails, the previous set
     * (empty at first) remains.
     */
    private static Set<Config> exsitingAdminRoles = new HashSet<Config>();

    /**
     * Written into the AuditType column of each sheet's first row.
     */
    private static String AUDIT_TYPE = "Role Report";
    
    /**
     * Base name handed to writeToReport, which appends a timestamp and .xls.
     */
    private String fileName = "RoleReport";
    
    /**
     * Declaration order sets column order; getHeaders lists these after the Record Number column
     * that ReportUtil prepends.
     */
    public enum ReportHeaders
    {
	UTC("UTC Timestamp"),
	LOCAL("Local Timestamp"),
	ROLE("RoleName"),
	AUDIT_TYPE("AuditType"),
	OPERATIONS("Allowed Operations"),
	NODE("Node/Permission");
	
	private String header;
	
	private ReportHeaders(String header)
	{
	    this.header = header;
	}
	
	public String getHeader()
	{
	    return header;
	}
    }
    
    @Override
    public void generateReport()
    {
	init();
	
	//populate the report data
	List<ReportDataBean> data = populateReportData();
	// Only the file write is guarded; an exception from populateReportData propagates to the
	// caller.
	try
	{
	    new ReportUtil().writeToReport(data, getHeaders(),fileName);
	}
	catch(Exception e)
	{
	    Log.error(getClass().getName(), "generateReport", "Excepting while generating report: "+e);
	}
    }
    
    private void init()
    {
	setExistingAdminRoles();
	
	createRoleToOperationAllowedMap();
    }
    
    private Set<Config> getExistingAdminRoles()
    {
	return exsitingAdminRoles;
    }
    
    private void createRoleToOperationAllowedMap()
    {
	for (Config roleConfig : exsitingAdminRoles)
	{
	    // The cast expects the Allowed Operations child to hold a List of strings; a null value
	    // becomes an empty list so later iteration needs no null check.
	    List<String> allowedOperations = (List<String>) roleConfig.getChild("Allowed Operations").getValue();
		if (allowedOperations == null)
		    allowedOperations = new ArrayList<String>();
	    roleToAllowedOperations.put(roleConfig.getId(), allowedOperations);
	}
    }
    
    private Set<Config> setExistingAdminRoles()
    {
	try
	{
		exsitingAdminRoles = ConfigManagerFactory.getInstance()
			.getConfigManager().loadConfigs("/Administration/Admin Roles");
		
		Log.notice(AdminRolesConfigListener.class.getName(), "updateAdminRolesConfig", 
			"Existing Admin role:" + exsitingAdminRoles.toString());
	}
	catch (Exception ex)
	{
		Log.error("RoleInfoUtil", "getExistingAdminRoles", "Exception while Retrieving existing Admin Configs, Reason : " +ex.getMessage(), ex);
	}
	
	return exsitingAdminRoles;
    }
    
    private List<String> getAllowedOperations(String role)
    {
	// A known role returns its stored list; an unknown role is logged and gives null, which
	// populateReportData replaces with an empty list.
	if (roleToAllowedOperations == null || roleToAllowedOperations.containsKey(role))
	{
	    return roleToAllowedOperations.get(role);
	}
	else
	{
	    Log.notice("RoleInfoUtil", "getAllowedOperations", "Inavlid Role: "+ role);
	    return null;
	}
    }
    
    private Map<String,PluginAccessManager.Permission> getConfigDescriptorToPermissionsMap(String rolestring)
    {
		// Keyed by plugin display name, so plugins sharing a display name collapse into one entry,
		// and the last one iterated wins.
		Map<String,PluginAccessManager.Permission> configDescriptorToPermssion = new HashMap<String,PluginAccessManager.Permission>(); 
		Role role = new Role(rolestring);
		Map<String,PluginAccess> pluginAccessMap = GenericPluginUtils.getPluginAccessMapFromConfig();
		
		for(Map.Entry<String,PluginAccess> entry : pluginAccessMap.entrySet())
		{
			PluginAccess value = entry.getValue();
			String configDescriptor = value.getDisplayName();
			// The permission each plugin grants this role, computed from a Role built from the
			// role name.
			PluginAccessManager.Permission per = value.getPermission(role);
			configDescriptorToPermssion.put(configDescriptor, per);
		}
		
		return configDescriptorToPermssion;	
    }
    
    private List<ReportDataBean> populateReportData()
    {
	List<ReportDataBean> reports = new ArrayList<ReportDataBean>();
	
	Set<Config> existingRoles =  getExistingAdminRoles();
	
	// A set, so each role name appears once; sheet order follows HashSet iteration, not
	// configuration order.
	Set<String> existingRoleNames = new HashSet<String>();
	for(Config existingRole : existingRoles)
	{
		existingRoleNames.add(existingRole.getId());
	}
	
	//The trader role is added separately from the configured admin roles
	String TRADER = "TRADER";
	existingRoleNames.add(TRADER);
	
	for(String role :existingRoleNames)//Iterate through the roles
	{
		int rowCount =1;
		List<ReportInfoBean> listOfReportData = new ArrayList<ReportInfoBean>();
		List<String> ops = null;
		
		// When role is the very String object TRADER, the operations lookup is skipped, so that
		// sheet lists no operations.
		if(TRADER != role)
		{
			ops = getAllowedOperations(role);		
		}
			
		if(ops == null)
		{
			ops = new ArrayList<String>();		
		}
		
		Iterator itr = ops.iterator();
		Map<String,PluginAccessManager.Permission> map =  getConfigDescriptorToPermissionsMap(role);

		Iterator<Map.Entry<String,PluginAccessManager.Permission>> entryItr = map.entrySet().iterator();
		// Advances both iterators in step, one row per pass, so there are as many rows as the
		// larger of the two sizes. For example, 2 operations and 4 plugins give 4 rows, the last 2
		// with an empty operation cell. With neither, the sheet holds only ReportUtil's header
		// row.
		while(entryItr.hasNext() || itr.hasNext())
		{
			Map<String, Object> headerToDataMap = new LinkedHashMap<String, Object>();
			String descPerm = "";
			if(entryItr.hasNext())
			{
				Map.Entry<String,PluginAccessManager.Permission> entry = entryItr.next();
				String configDescriptor = entry.getKey();
				String per = entry.getValue().name();
				
				// The Node/Permission cell is the plugin display name, a slash, then the
				// permission's enum constant name.
				descPerm = configDescriptor+"/"+per;
			}
			ReportInfoBean info = null;
			String op="";
			if(itr.hasNext())
			{
				op = (String)itr.next();
			}

			// Only the first row carries timestamps, role and audit type; later rows leave those
			// keys out, and ReportInfoBean.getData turns missing keys into empty cells.
			if(rowCount == 1)
			{
				// A single Date feeds both columns, so the UTC and local times name the same
				// instant.
				Date date = new Date();
				String localTime = getLoaclTime(date);
				String utcTime = getUTCTime(date);
				headerToDataMap.put(ReportHeaders.UTC.getHeader(), utcTime);
				headerToDataMap.put(ReportHeaders.LOCAL.getHeader(), localTime);
				headerToDataMap.put(ReportHeaders.ROLE.getHeader(), role);
				headerToDataMap.put(ReportHeaders.AUDIT_TYPE.getHeader(), AUDIT_TYPE);
				headerToDataMap.put(ReportHeaders.OPERATIONS.getHeader(), op);
				headerToDataMap.put(ReportHeaders.NODE.getHeader(), descPerm);	
				info = new ReportInfoBean(headerToDataMap);
			}
			else
			{
				headerToDataMap.put(ReportHeaders.OPERATIONS.getHeader(), op);
				headerToDataMap.put(ReportHeaders.NODE.getHeader(), descPerm);
				info = new ReportInfoBean(headerToDataMap);
			}
			
			listOfReportData.add(info);
			++rowCount;
		}
		
		// The role name becomes the sheet name in writeToReport.
		ReportDataBean reportBean = new ReportDataBean(role,listOfReportData);
		reports.add(reportBean);
	}
	
	return reports;
    }
    
    private String[] getHeaders()
    {
    	List<String> headers = new ArrayList<String>();
    	ReportHeaders[] values = ReportHeaders.values();
		
		for(ReportHeaders header : values)
		{
			headers.add(header.getHeader());
		}
		
		return headers.toArray(new String[0]);
    }
    
    
    private String getFileName()
    {
    	return fileName; 
    }
    
    
    private String getLoaclTime(Date date)
	{
		return AuditTrailUtils.getFormattedLocalTime(date.getTime());
	}
	
	private String getUTCTime(Date date)
	{
		return AuditTrailUtils.getFormattedUTCTime(date.getTime());
	}

}
