/*
 * Reports how far each flat file recorded in FLATFILETBL has been processed. A connection comes
 * from FlatFileStatusConnectionUtil, built from the DB_URL, DB_User and DB_Password system
 * properties. Each row's stored file pointer is compared with the file's current size on disk. The
 * result is one FlatFileStatusBean per row with a status message, returned in a WireResult.
 */
package com.aldavio.admin.services;

import com.indigo.utils.Log;
import com.indigo.web.servlet.config.FlatFileStatusConnectionUtil;
import com.aldavio.admin.data.FlatFileStatusBean;
import com.aldavio.admin.data.WireResult;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Flat File status service implementation. To get the status of flat file  
 * Retreives FlatFileTBL from the database.
 * 
 *
 */
public class FlatFileServiceImpl implements IFlatFileService
{	
	@Override
	public WireResult getFlatFileData() throws Exception
	{
		Log.notice(this.getClass().getName(), "getFlatFileData()"," Getting the Flat file Data from the table FLATFILETBL... ");
		
		String dbURL = System.getProperty("DB_URL");

		String dbUser = System.getProperty("DB_User");

		String dbPwd = System.getProperty("DB_Password");

		FlatFileStatusConnectionUtil flatFileStatusConnectionUtil = null;

		try
		{
			// A failure here is logged and replaced by a generic exception, so the caller loses
			// the original cause.
			flatFileStatusConnectionUtil = FlatFileStatusConnectionUtil.getInstance(dbURL, dbUser, dbPwd);

		}
		catch (Exception e2)
		{

			Log.error(this.getClass().getName(), "getFlatFileData", "Failed retreiving the connection", e2);

			throw new Exception("Failed Fetching FileStatusConnectionUtil");
		}
				
		Connection conn = null;
		List<FlatFileStatusBean> flatfileDataList = new ArrayList<FlatFileStatusBean>();
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		
		try
		{
			try
			{
				conn = flatFileStatusConnectionUtil.getConnection();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			
			// A SQLException from getConnection is only printed, leaving conn null, so it surfaces
			// here.
			if (conn == null)
			{
				throw new Exception("Failed Retreiving connection");
			}
			
			Log.notice(this.getClass().getName(), "getFlatFileData() ", " Connected to Database successfully ");
	
			String sql = "SELECT * FROM FLATFILETBL";

			try
			{
				ps = conn.prepareStatement(sql);

				resultSet = ps.executeQuery();

				// Processing The Data
				while (resultSet.next())
				{
					
					FlatFileStatusBean bean = new FlatFileStatusBean();
					
					// Columns are read by position, so this relies on FLATFILETBL's column order:
					// name, pointer, cache id, timestamp.
					String fileName= resultSet.getString(1);                          
					
					long filePointer= resultSet.getLong(2);
					
					String cacheID= resultSet.getString(3);
					
					Date date= resultSet.getTimestamp(4);
					
					// A row without a timestamp is listed with an empty last-modified value.
					String dateStr= date == null ? "" : date.toString();
					
					File file=new File(fileName);
					
					long fileSizeOS;
					
					if(file.exists())
					{						
						fileSizeOS=file.length();
					}					
					else
					{
						fileSizeOS=-1;
					}
					
					String message;
					
					// Size 1000 with pointer 1000 gives "Completed" and difference 0; size 1500
					// with pointer 1000 gives "Transactions Pending" and 500. A missing file gives
					// -1, so pointer 200 yields "File Not Found" and -201, while a stored pointer
					// of -1 also matches and reads "Completed".
					if(fileSizeOS== filePointer)
					{
						message="Completed";
						
					}
					else if(fileSizeOS== -1)
					{
						message="File Not Found";
					}
					else
					{
						message="Transactions Pending";
					}
					
					long sizeDifference=fileSizeOS-filePointer;
					
					bean.setFileName(fileName);
					bean.setFilePointer(String.valueOf(filePointer));
					bean.setCacheID(cacheID);
					bean.setLastModified(dateStr);
					bean.setFlatFileSizeOS(String.valueOf(fileSizeOS));
					bean.setDifference(String.valueOf(sizeDifference));
					bean.setMessage(message);
					
					flatfileDataList.add(bean); 						
				}				
			}
			catch (Exception e)
			{
				Log.error(FlatFileServiceImpl.class.getName(), "getFlatFileData", e.getMessage(), e);
				throw new Exception("Failed retrieving flat file data", e);
			}
			
			Log.info(this.getClass().getName(), "getFlatFileData()", " FlatFileTBL Data count " + flatfileDataList.size());
	
		}
		catch (SQLException e)
		{
			Log.error(this.getClass().getName(), "getFlatFileData()", " exception occured while retrieving flatfile data");
		}
		finally
	    {
			// Closed in reverse order of opening: result set, statement, then connection.
			if(resultSet!=null)
				resultSet.close();
		    
			if(ps!=null)
			{
				try
				{
					ps.close();
				}
				catch (SQLException e)
				{
					Log.error(this.getClass().getName(), "getFlatFileData()", "exception occured while closing query execution");
				}
				
		    }
			
			if(conn!=null)
			{								
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					Log.error(this.getClass().getName(), "getFlatFileData()", " exception occured while closing connection");
				}
		    }
	    }
		
		WireResult wireResult = new WireResult();

		wireResult.setResultData(flatfileDataList);

		return wireResult;
		
		
	}

}
