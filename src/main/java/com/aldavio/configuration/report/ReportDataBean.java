package com.aldavio.configuration.report;

import java.util.List;

/*
 * This class contains the data that should appear in an excel spread sheet
 */
public class ReportDataBean
{
	/*
	 * This field is used to display the name of the sheet. 
	 */
	private String nodeName;
	/*
	 * This field contains the actual data. In an excel sheet, each ReportInfoBean
	 *  in the list will go into one row.
	 */
	private List<ReportInfoBean> messages;
	
	public ReportDataBean(String nodeName,List<ReportInfoBean> messages)
	{
		this.nodeName = nodeName;
		this.messages = messages;
	}
	
	public String getNodeName()
	{
		return nodeName;
	}

	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}

	public List<ReportInfoBean> getMessages()
	{
		return messages;
	}

	public void setMessages(List<ReportInfoBean> messages)
	{
		this.messages = messages;
	}
}
