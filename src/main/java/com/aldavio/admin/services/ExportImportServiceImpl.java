/*
 * Exports configuration data as a stream and imports dump files back into storage, both through
 * the IConfigUtil from ConfigUtilFactory. An export picks a stream by action, names it with
 * getFileName and returns the stream, the name and an audit record in a WireResult. An import
 * first resolves the root directory and writes a full backup of the current tables. It then opens
 * the dump file and feeds it to the action's import call, reopening the file from its start before
 * each further user. Constructing an instance deletes the export directory under the root
 * directory.
 */
package com.aldavio.admin.services;

import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.indigo.utils.Log;
import com.indigo.utils.ant.AntCall;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.indigo.utils.properties.EnvironmentProperties;
import com.indigo.utils.properties.IConfigUtil;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.admin.data.AdminConstants;
import com.aldavio.admin.data.AuditData;
import com.aldavio.admin.data.WireResult;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.util.EnvironmentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ExportImportServiceImpl
		implements IExportImportService
{
	/**
	 * Shared by all instances, so backupConfig formats under a lock on it, as SimpleDateFormat is
	 * not thread-safe; with minute resolution, two backups in the same minute get the same name.
	 */
	private static final DateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("MMddHHmm");

	private final String CLASSNAME = ExportImportServiceImpl.class.getName();

	/**
	 * Read once per instance; when true, export names start with the local IP address, otherwise
	 * with the host name.
	 */
	private boolean isExportFileNameAppendIP = PropertyFile.getInstance().getBoolean("EXPORT_FILE_USE_IP_ADDRESS", false);
	
	private String rootDir;

	public ExportImportServiceImpl()
	{
		this.rootDir = PropertyFile.getInstance().getRootDir();

		// Must run after rootDir is set, because the path it deletes is built from it.
		this.clear();
	}

	/**
	 * Instance initializers run before the constructor body whatever their position, so this is
	 * ready before any export is named.
	 */
	private final SimpleDateFormat YYYYMMDDSS_FORMATTER = new SimpleDateFormat("yyyyMMdd-HHmmss");

	/**
	 * Recursively deletes rootDir/data/export; an IOException is only logged, so construction does
	 * not fail on it.
	 */
	private void clear()
	{
		String fileDir = this.rootDir + File.separator + "data" + File.separator + "export";
		
		try
		{
			FileUtils.deleteDirectory(new File(fileDir));
		}
		catch (IOException e)
		{
			Log.notice(ExportImportServiceImpl.class.getName(), "clear", "Exception while cleaning stale export dumps");
		}
	}
	
	/**
	 * this method is used to create dump based on different actions.
	 * 
	 */
	@Override
	public WireResult createExportDump(AdminConstants.EXPORT_ACTION action, String userID, String dumpPath) throws Throwable
	{
		String fileName = null;

		InputStream ios = null;
		WireResult wireResult = new WireResult();
		AuditData auditData = new AuditData("EXPORTIMPORT", "Export Data");

		try
		{
			
			// DB_URL is only logged; the factory is called without it.
			String dbURL = System.getProperty("DB_URL");

			Log.notice(CLASSNAME, "createExportDump", "creating config util with db URL:" + dbURL);
			
			IConfigUtil configUtil = ConfigUtilFactory.getInstance();
			
			// Named before the action check, so a null action fails inside getFileName with a
			// NullPointerException, which the catch logs and rethrows.
			fileName = getFileName( action,userID);
			if (action.equals(AdminConstants.EXPORT_ACTION.ALL))
			{

				Log.notice(CLASSNAME, "createExportDump", "Creating Export Dump For All Users");

				ios = configUtil.exportTablesToStream();

				// dumpPath is used only in the audit text; nothing is written here, the caller
				// receives the stream.
				auditData.setAuditMessage("Exported Dump of All users at Path" + dumpPath + File.separator + fileName);

			}
			else if (action.equals(AdminConstants.EXPORT_ACTION.CONF_USER))
			{
				Log.notice(CLASSNAME, "createExportDump", "Creating Export Dump of Config for User: " + userID);

				ios = configUtil.exportUserConfigToStream(userID);

				auditData.setAuditMessage("Created Config Export Dump for User:" + userID + " at Path:" + dumpPath
						+ File.separator + fileName);
			}
			else if (action.equals(AdminConstants.EXPORT_ACTION.CC_USER))
			{
				Log.notice(CLASSNAME, "createExportDump", "Creating Export Dump for Custom Coloumn for User:" + userID);

				ios = configUtil.exportUserCustomColumnToStream(userID);

				auditData.setAuditMessage("Created Custom Coloumn Export Dump for User:" + userID + " at Path:"
						+ dumpPath + File.separator + fileName);

			}
			else
			{
				throw new Exception("Invalid Option..Valid Options::" + Arrays.toString(AdminConstants.EXPORT_ACTION.values()));
			}
		}
		catch (Exception ex)
		{
			Log.error(CLASSNAME, "createExportDump", "Exception while creating export Dump." + ex.getMessage());

			throw ex;
		}

		wireResult.setAuditData(auditData);

		// Wrapped for RMIIO remote streaming; this method does not close the stream.
		wireResult.setResultData(new SimpleRemoteInputStream(ios));

		// The same name as in the audit message is returned.
		wireResult.getAdditionalResultData().put("Export File Name", fileName);

		return wireResult;
	}

	/**
	 * Backs up the current configuration, then imports the dump file according to the given action.
	 * 
	 */
	@Override
	public WireResult importUserDump(AdminConstants.IMPORT_ACTION action, List<String> userIds, String dumpPath) throws Throwable
	{
		IConfigUtil configUtil = ConfigUtilFactory.getInstance();

		// Resolved first because the ALL branch passes it to performMigration after loading the
		// tables; a non-String SERVER_ROOT value fails here, before any backup.
		String currentAldavioRootDir = getCurrentAldavioRootDir(configUtil);

		// The backup is written before the dump file is opened, and backupConfig swallows its own
		// failures, so the import proceeds even without a backup.
		backupConfig(configUtil);

		// Opened outside the try, so a missing dump file throws after the backup, without the
		// error log or the finally.
		InputStream fileStream = new FileInputStream(dumpPath);

		WireResult wireResult = new WireResult();

		AuditData auditData = new AuditData("EXPORTIMPORT", "Import Data");

		try
		{
			if (action.equals(AdminConstants.IMPORT_ACTION.ALL))
			{
				Log.notice(CLASSNAME, "importUserDump", "Importing data for all users:-");

				configUtil.importTables(fileStream);

				configUtil.performMigration(currentAldavioRootDir);

				auditData.setAuditMessage("Imported All user Dump:");

			}
			else if (action.equals(AdminConstants.IMPORT_ACTION.CONF_USER_WITHOUT_PROPERTIES))
			{
				Log.notice(CLASSNAME, "importUserDump", "Importing data for conf user without properties:-");

				List<String> importedUsers = new ArrayList<String>();

				// Each import call reads the stream, so the file is reopened after every user; if
				// a reopen fails the loop stops. For ids [a, b, c] with a failed reopen after b, c
				// is never imported and the audit lists [a, b]; an empty list imports nothing and
				// lists [].
				for (String userId : userIds)
				{
					Log.notice(CLASSNAME, "importUserDump", "Importing data for  user:-" + userId);
					
					configUtil.importUserConfigWithoutUserProperties(fileStream, userId);

					Log.notice(CLASSNAME, "importUserDump", "Imported data for  user:-" + userId);

					importedUsers.add(userId);

					fileStream = reSetInputStream(dumpPath, fileStream);

					if (fileStream == null)
					{
						break;
					}
				}

				auditData.setAuditMessage("Imported data for conf user without properties for Users:-"
						+ importedUsers.toString());
			}
			else if (action.equals(AdminConstants.IMPORT_ACTION.CONF_USER_WITH_PROPERTIES))
			{
				Log.notice(CLASSNAME, "importUserDump", "Importing data for conf user with properties:-");

				List<String> importedUsers = new ArrayList<String>();

				for (String userId : userIds)
				{
					Log.notice(CLASSNAME, "importUserDump", "Importing data for  user:-" + userId);

					configUtil.importUserConfig(fileStream, userId);

					Log.notice(CLASSNAME, "importUserDump", "Imported data for  user:-" + userId);

					importedUsers.add(userId);

					fileStream = reSetInputStream(dumpPath, fileStream);

					if (fileStream == null)
					{
						break;
					}
				}

				auditData.setAuditMessage("Imported data for conf user with properties for Users:-"
						+ importedUsers.toString());
			}
			else if (action.equals(AdminConstants.IMPORT_ACTION.CC_USER))
			{

				Log.notice(CLASSNAME, "importUserDump", "Importing data for custom column:-");

				List<String> importedUsers = new ArrayList<String>();

				for (String userId : userIds)
				{
					Log.notice(CLASSNAME, "importUserDump", "Importing data for  user:-" + userId);

					configUtil.importUserCustomColumn(fileStream, userId);

					Log.notice(CLASSNAME, "importUserDump", "Imported data for  user:-" + userId);

					importedUsers.add(userId);

					fileStream = reSetInputStream(dumpPath, fileStream);

					if (fileStream == null)
					{
						break;
					}
				}

				auditData.setAuditMessage("Imported data for custom column for Users:-" + importedUsers.toString());

			}
			else
			{
				throw new Exception("Invalid Option !! Valid Options are " + Arrays.toString(AdminConstants.IMPORT_ACTION.values()));
			}
		}
		catch (Exception ex)
		{
			Log.error(CLASSNAME, "importUserDump", "Exception while importing dump from :" + dumpPath + ex.getMessage());

			throw ex;
		}
		finally
		{
			// Closes whichever stream is current: the first one, or the last one reopened.
			if (fileStream != null)
			{
				try
				{

					fileStream.close();
				}
				catch (Exception e)
				{

				}
			}

		}

		Log.notice(CLASSNAME, "importUserDump", "Imported Dump Succesfully");

		wireResult.setResultData(true);

		wireResult.setAuditData(auditData);

		return wireResult;
	}

	/**
	 * Closes the stream and opens dumpPath again so the next import starts at the first byte; an
	 * IOException from either step is logged and null is returned, which the import loops take as
	 * the signal to stop.
	 */
	private InputStream reSetInputStream(String dumpPath, InputStream fileStream)
	{
		try
		{
			fileStream.close();

			fileStream = null;

			fileStream = new FileInputStream(dumpPath);

			return fileStream;
		}
		catch (IOException ex)
		{
			Log.error(CLASSNAME, "reSetInputStream", "Exception while re setting input stream" + ex);
		}

		return null;

	}

	/**
	 * Writes a full table export to data/backup/config.backup. plus the month, day, hour and
	 * minute.
	 */
	private void backupConfig(IConfigUtil configUtil)
	{

		String timeSuffix;

		synchronized (HOUR_MINUTE_FORMAT)
		{
			timeSuffix = HOUR_MINUTE_FORMAT.format(new Date());
		}

		Log.info(getClass().getName(), "backupConfig root dir", rootDir);

		String fileDir = rootDir + File.separator + "data" + File.separator + "backup";

		File file = new File(fileDir);

		// If rootDir has no data/backup directory, the working directory is used; mkdir creates
		// only the final directory, not missing parents.
		if (!file.exists())
		{
			Log.info(getClass().getName(), "backupConfig System user.dir", System.getProperty("user.dir"));

			/*
			 * fall back in case of invalid root
			 */
			fileDir = System.getProperty("user.dir") + File.separator + "data" + File.separator + "backup";

			file = new File(fileDir);

			file.mkdir();
		}

		Log.info(getClass().getName(), "backupConfig", "Saving backup to this location = " + fileDir);

		String filePath = fileDir + File.separator + "config.backup." + timeSuffix;

		// Any Throwable from the export or the write is printed and dropped, so callers never see
		// a backup failure.
		if (configUtil != null)
		{
			try
			{
				InputStream exportDataStream = configUtil.exportTablesToStream();

				AntCall.writeToFile(filePath, exportDataStream);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Tries three sources in order: SERVER_ROOT of the active environment, then the db home from
	 * the global environment properties, then ".". If the active environment has no SERVER_ROOT
	 * value, the next source is tried.
	 */
	private String getCurrentAldavioRootDir(IConfigUtil congiUtil) throws Exception
	{
		String aldavioRootDir = null;

		Config envConfig = EnvironmentConfig.getInstance();

		// Prefer the currently active environment, if there is one.
		if (envConfig != null)
		{
			Config serverRoot = envConfig.getChild("SERVER_ROOT");

			if (serverRoot != null)
			{
				aldavioRootDir = (String) serverRoot.getValue();

			}

			Log.notice(
					CLASSNAME,
					"getCurrentAldavioRootDir",
					"Got Root Dir from currently Active Environment  Config : "
							+ aldavioRootDir);

			if (aldavioRootDir != null)
			{
				return aldavioRootDir;
			}
		}

		// Returns null on any failure, which leads to the "." fallback below.
		aldavioRootDir = getAldavioRootDirFromProperties(congiUtil);

		if (aldavioRootDir != null)
		{
			Log.notice(CLASSNAME, "getCurrentAldavioRootDir",
					"Got Root Dir from Environment.Global properties  Config:" + aldavioRootDir);

			return aldavioRootDir;

		}

		// If no environments available
		Log.notice(CLASSNAME, "processMultipartRequestAsStream",
				"Unable to find aldavio Root , hence Intiating Migration with Aldavio Root as :.");

		// Returning . as the Current Root , to initiate the process of migration.
		return ".";

	}

	/**
	 * Gets aldavio root directory from the global environment properties in the Db.
	 * 
	 * @param configUtil the config util used to load the properties.
	 * @return the Aldavio Root Directory.
	 */
	private String getAldavioRootDirFromProperties(IConfigUtil configUtil)
	{
		EnvironmentProperties envProps = null;

		try
		{
			// A wrong object type, like any other exception, is logged and turned into null.
			envProps = (EnvironmentProperties) configUtil.loadObject("GLOBAL",
					"environment.global", "properties");

			if (envProps == null)
			{
				return null;
			}

			return envProps.getDbHome();
		}
		catch (Exception ex)
		{
			Log.error(CLASSNAME, "getAldavioRootDirFromProperties", "Not able to retreive Root dir::: " + ex);

			return null;
		}

	}

	
	/**
	 * Builds <prefix><yyyyMMdd-HHmmss>_all_users_config.xml for ALL, ..._<userID>_config.xml for
	 * CONF_USER and ..._<userID>_customcolumn.xml for CC_USER. The prefix is the IP or host name
	 * plus "_", and is left out if the local host cannot be resolved; any other action leaves the
	 * name empty.
	 */
	private String getFileName(AdminConstants.EXPORT_ACTION action , String userID)
	{
		String filename = "";
		String fileNamePrefix = "";
		
		try
		{
			InetAddress address = InetAddress.getLocalHost();
			
			if(isExportFileNameAppendIP)
			{
				fileNamePrefix = address.getHostAddress() + "_";
			}
			else
			{
				fileNamePrefix = address.getHostName() + "_";
			}
		}
		catch (UnknownHostException uhe)
		{
			Log.error(CLASSNAME, "getFileName" , "Unknown InetAddress , Hence not appending the export fileName with HostName or IPAddress ");
		}
		
		if (action.equals(AdminConstants.EXPORT_ACTION.ALL))
		{
			filename = fileNamePrefix + this.YYYYMMDDSS_FORMATTER.format(new Date()) + "_all_users_config" + ".xml";
		}
		else if(action.equals(AdminConstants.EXPORT_ACTION.CONF_USER))
		{
			filename = fileNamePrefix + this.YYYYMMDDSS_FORMATTER.format(new Date()) + "_" + userID + "_config" + ".xml";			
		}
		else if(action.equals(AdminConstants.EXPORT_ACTION.CC_USER))
		{
			filename = fileNamePrefix + this.YYYYMMDDSS_FORMATTER.format(new Date()) + "_" + userID + "_" + "customcolumn" + ".xml";
		}

		return filename;
		
	}
	
}
