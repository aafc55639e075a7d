package com.aldavio.admin.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Result wrapper holding the main data, its audit record, and extra named values.
 */
public class WireResult implements Serializable {
	private static final long serialVersionUID = 1L;

	Object resultData;
	AuditData auditData;
	/**
	 * The getter returns this live map, so callers add entries through it. There is no setter, so
	 * the field is never reassigned after construction.
	 */
	Map<String, Object> additionalResultData = new HashMap<String, Object>();

	/**
	 * Returns the resultData
	 * 
	 * @return Object
	 */
	public Object getResultData() {
		return resultData;
	}

	/**
	 * Sets the resultData
	 * 
	 * @param data
	 *            The resultData to set
	 */
	public void setResultData(Object data) {
		this.resultData = data;
	}

	/**
	 * Returns the auditData
	 * 
	 * @return AuditData
	 */
	public AuditData getAuditData() {
		return auditData;
	}

	/**
	 * Sets the auditData
	 * 
	 * @param auditData
	 *            The auditData to set
	 */
	public void setAuditData(AuditData auditData) {
		this.auditData = auditData;
	}

	/**
	 * @return Returns the additionalResultData.
	 */
	public Map<String, Object> getAdditionalResultData() {
		return additionalResultData;
	}
}
