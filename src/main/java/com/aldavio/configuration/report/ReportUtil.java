package com.aldavio.configuration.report;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.audittrail.config.AuditTrailConfigBean;
import com.aldavio.audittrail.config.AuditTrailConfigConstants;
import com.aldavio.audittrail.config.AuditTrailConfigManager;
import com.aldavio.audittrail.utils.AuditTrailUtils;
import com.aldavio.utils.ClassInfo;
import com.aldavio.utils.IsAssignableFromUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;

/**
 * This class is a utility class to generate reports based on data passed to it.
 * 
 */
public class ReportUtil
{
	public static final String REPORT_PACKAGE = "com.aldavio.configuration.report";
	
	private final String COUNT_HEADER = "Record Number";
	
	/**
	 * This method is used to fetch all the classes that implement the IReport interface
	 * and invoke generateReport method on them.
	 * 
	 */
	public void generateAllReport()
	{
		List<Class<?>> reportClasses = new ArrayList<Class<?>>();
		try
		{
		    reportClasses = getAllReportClasses();
		    for(Class c : reportClasses)
		    {
		        generateReport(c);
		    }
		}
		catch (Exception e)
		{
		    Log.error("Report Util", "generateReport", "Exception while generating report " + e);
		}
		
	}

	/**
     * This method is used to generate report for a particular class 
     *  that implements IReport
     * 
     */
    public void generateReport(Class classname)
    {
        try
        {
            IReport r = (IReport) classname.newInstance();
            Log.notice("ReportUtil", "generateReport", "invoking report generation..class : "  + classname);
            r.generateReport();
        }
        catch(Exception e)
        {
            Log.error("Report Util", "generateReport", "Exception while generating report " + e);
        }
    }
	
	/**
	 * This method is used to write data into the excel spread sheet.
	 * 
	 * @param reports List of ReportDataBean which should be written to the excel spread sheet
	 * @param reportHeaders the column header name which the excel spread sheet should contain
	 * @param fileName the file name to which the report should be written
	 */
	public void writeToReport(List<ReportDataBean> reports, String[] reportHeaders, String fileName) 
    	throws Exception
	{
		//create a blank workbook object
		HSSFWorkbook workBook = new HSSFWorkbook();
		
		//iterate over the list of ReportDataBean passed into this method.
		//For each ReportDataBean object a new spread sheet object is created in the work book object
		for (ReportDataBean report : reports)
		{
			//create a spread sheet within work book.
			//Set the node name passed in the report data bean as the sheet name
			HSSFSheet sheet  = workBook.createSheet(report.getNodeName());
			
			//get the report info bean list and convert them into a map which is more
			//convenient for exporting into the excel sheet.
			Map<Integer,Object[]> rowData = getRowData(report.getMessages(),reportHeaders);
			
			//This loop writes individual rows into the excel spread sheet
			for (Map.Entry<Integer,Object[]> entry : rowData.entrySet())
			{
			    Row row = sheet.createRow(entry.getKey());
			    Object [] objArr = entry.getValue();
			    int cellnum = 0;
			    for (Object object : objArr)
			    {
			        Cell cell = row.createCell(cellnum++);
			        cell.setCellValue((String)object);
			    }
			    
                for (int colNum = 0; colNum < row.getLastCellNum(); colNum++)
                {
                    sheet.autoSizeColumn(colNum);
                }
			}
			
			makeRowBold(workBook,sheet.getRow(0));
		}
		
		Date date = new Date();
		String localTime = getLoaclTime(date);
		
		File file = new File(getFileName(fileName,localTime));
		if (!file.exists()) {
            file.getParentFile().mkdirs();
		}
		
		try (FileOutputStream out = new FileOutputStream(file))
		{
		    //write the work book object into the specified file
		    workBook.write(out);
		}
		catch(Exception e)
		{
			throw e;
		}
		
		Log.notice(getClass().getName(), "writeToReport", "Report generated succesfully to the file "+ file.getAbsolutePath());
	}
	
	private void makeRowBold(HSSFWorkbook wb, Row row)
	{
	    CellStyle style = wb.createCellStyle();
	    Font font = wb.createFont();
	    font.setBoldweight(Font.BOLDWEIGHT_BOLD);
	    style.setFont(font);
	    for (int i = 0; i < row.getLastCellNum(); i++)
	    {
	        row.getCell(i).setCellStyle(style);
	    }
	}

    private String getFileName(String fileName, String dateString) throws Exception
	{
		String location = null;
		AuditTrailConfigBean bean = AuditTrailConfigManager.getInstance().getStoredConfiguration();
		if (bean == null)
		{
			location = AuditTrailConfigConstants.REPORT_DEFAULT_LOCATION; 
			Log.notice(getClass().getName(), "getFileName", "AuditTrailConfigBean not found. Defaulting report location to "+ location);
		}
		else
		{
			location = bean.getReportLocation();
			if(StringUtils.isNullOrEmpty(location))
			{	
				location = AuditTrailConfigConstants.REPORT_DEFAULT_LOCATION;
				Log.notice(getClass().getName(), "getFileName", 
					"Report location not found in AuditTrailConfigBean. Defaulting report location to "+ location);
			}
		}
		
		if(AuditTrailConfigConstants.REPORT_DEFAULT_LOCATION.equals(location))
		{
			location = PropertyFile.getInstance().getRootDir()+File.separator+location;
		}
		else
		{	
			File file = new File(location);
			if(file != null && !file.isAbsolute())
			{
				location = PropertyFile.getInstance().getRootDir()+File.separator+location;
				Log.notice(getClass().getName(), "getFileName", "Report location found to be a relative path. Modified the report location by prefixing server root to "+ location);
			}
		}
		
		String dateStr = dateString;
	    DateFormat df = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
	    Date date = null;
	    try 
	    {
	    	date = df.parse(dateString);
	    } 
	    catch (Exception e) 
	    {
	        Log.error("ReportUtil", "getFileName", e);
	    }
	    
	    if(date != null)
	    {
	    	dateStr = DateFormatUtils.format(date, "yyyyMMdd-HHmmss");
	    }
		
		String fileToBeGenerated = location+File.separator+fileName+dateStr+".xls";	
		
		Log.notice("ReportUtil", "generateReport", "Report location and file name: "+ fileToBeGenerated);
				
		return fileToBeGenerated; 
	}
	
	private String getLoaclTime(Date date)
	{
		return AuditTrailUtils.getFormattedLocalTime(date.getTime());
	}
	
	private String getUTCTime(Date date)
	{
		return AuditTrailUtils.getFormattedUTCTime(date.getTime());
	}
	
	
	
	
	/**
	 * This method converts the list of report info bean to a map which is more convenient 
	 * when we are exporting data to the excel spread sheet
	 * 
	 * @param list List of ReportInfoBean
	 * @param reportHeaders Column header names which the excel spread sheet should contain
	 * @return Map containing (Key = row number, value = row data)
	 */
	private Map<Integer,Object[]> getRowData(List<ReportInfoBean> list, String[] reportHeaders)
    {
			Map<Integer, Object[]> data = new HashMap<Integer, Object[]>();
			
			//Create a list for all the headers including the record number
			List<String> allReportHeaders = new ArrayList<String>();
			allReportHeaders.add(COUNT_HEADER);
			allReportHeaders.addAll(Arrays.asList(reportHeaders));
			
			//create single row for the all report headers
			data.put(0,allReportHeaders.toArray());
			
			int count = 0;
			int row = 0;
			for (ReportInfoBean message : list)
			{
					List<Object> cellData = new ArrayList<Object>();
					++count;
					cellData.add(Integer.toString(count));
					for (String header : reportHeaders)
					{
							cellData.add(message.getData(header));
					}

					++row;
					data.put(row, cellData.toArray(new Object[0]));
			}

			return data;
    }
	
	private List<Class<?>> getAllReportClasses() throws Exception
	{
	    Collection<ClassInfo> classInfoList = IsAssignableFromUtils.
	                                    getInstance().getSubclassInfo(IReport.class.getName());
	    List<Class<?>> reportClasses = new ArrayList<Class<?>>();
	    for(ClassInfo info : classInfoList)
	    {
	        Class reportClass = getClass().getClassLoader().loadClass(info.getQualifiedClassName());
	        reportClasses.add(reportClass);
	    }
	    return reportClasses;
	       
	}
}
