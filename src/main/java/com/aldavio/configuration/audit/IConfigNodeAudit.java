package com.aldavio.configuration.audit;

import com.aldavio.admin.data.AuditData;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Implementations record prior state in isAuditRequired and read it in getAuditData, for the same
 * method and args.
 */
public interface IConfigNodeAudit {
	
	/**
	 * 	This operation checks whether audit is required
	 *  @param method
	 * 	@param args
	 *  @return true/false
	 * 
	 */
	public boolean isAuditRequired(Method method, Object[] args) throws Exception;
	
	/**
	 * 	This operation retrieves the audit data
	 *  @param method
	 * 	@param args
	 *  @return list of AuditData
	 * 
	 */
	public List<AuditData> getAuditData(Method method, Object[] args) throws Exception;

}
