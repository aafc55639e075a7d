package com.aldavio.configuration.report;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * This class contains the data that should appear in one row in an excel spread sheet.
 * 
 */
public class ReportInfoBean
{
	/*
	 *  Map containing(Key = header name, value = header data). All headers that
	 *   are used in a report should exist in this map.
	 */
	private Map<String,Object> headerToDataMap = new LinkedHashMap<String,Object>();
	
	public ReportInfoBean(Map<String,Object> headerToDataMap)
	{
		this.headerToDataMap = headerToDataMap;
	}
	
	/**
	 * This method is used to query for the data with respect to a header name. 
	 * 
	 * @param header This should be one of the column names that is included in the report
	 * @return Object which is the header data
	 */
	public Object getData(String header)
	{
		Object o = headerToDataMap.get(header);
		return (o != null) ? o : "";
	}

}
