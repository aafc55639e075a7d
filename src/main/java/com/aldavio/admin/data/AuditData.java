/*
 * Carries the audit details of one operation: the subtype and operation name are fixed at
 * construction, a message is set afterwards, and per-user messages collect in a set.
 */
package com.aldavio.admin.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AuditData implements Serializable
{
	String auditMessage;

	String auditSubtype;

	String operationName;

	/**
	 * Starts as an empty HashSet, so duplicate messages collapse and insertion order is not kept;
	 * the getter returns this same set, so callers add to it directly.
	 */
	Set<String> userAuditMsgs = new HashSet<String>();

	public AuditData(String auditSubtype, String operationName)
	{
		this.auditSubtype = auditSubtype;
		this.operationName = operationName;
	}

	public String getAuditMessage()
	{
		return auditMessage;
	}

	public void setAuditMessage(String auditMessage)
	{
		this.auditMessage = auditMessage;
	}

	public String getAuditSubtype()
	{
		return auditSubtype;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public Set<String> getUserAuditMsgs() {
		return userAuditMsgs;
	}

	public void setUserAuditMsgs(Set<String> userAuditMsgs) {
		this.userAuditMsgs = userAuditMsgs;
	}

}
