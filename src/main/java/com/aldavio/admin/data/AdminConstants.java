/*
 * Shared string constants and enums for the admin services: a services package name, a remote
 * service key, an unauthorized-access message, names of operation groups and single operations,
 * and upload categories. Code that uses them compares against the exact string values, so changing
 * a value changes what matches.
 */
package com.aldavio.admin.data;

public class AdminConstants {
	
	public static final String ADMIN_SERVICES_PACKAGE = "com.aldavio.admin.services";
	/**
	 * The value is the same text as the constant's name.
	 */
	public static final String REMOTE_ADMIN_SERVICE = "REMOTE_ADMIN_SERVICE";
	
	public static final String UNAUTHORIZED_ACCESS_MSG = "Not Authorized to Exceute this Operation"; 
	
	public static final String EXPORT_IMPORT = "EXPORTIMPORT";
	public static final String JAR_UPLOAD = "JAR UPLOAD";
	public static final String FLAT_FILE_STATUS = "FLAT FILE STATUS";
	/**
	 * The constant is named USER_MANAGEMENT but its value is USERS, so any match must use USERS.
	 */
	public static final String USER_MANAGEMENT = "USERS";
	public static final String UPLOAD_LICENSE = "Upload License";
	public static final String CHANGE_PASSWORD = "Change Password";
	public static final String ENVIRONMENT_SERVICE = "ENVIRONMENT SERVICE";
	
	public static final String SAVE_USER = "Save/Edit Users"; 
	public static final String DELETE_USER = "Delete Users";
	
	public static final String EXPORT_DATA = "Export Data";
	public static final String IMPORT_DATA = "Import Data";
	
	public static final String DEPLOY_JARS = "Deploy Jars";
	
	public static final String CHECK_FLAT_FILE_STATUS = "Check Flat File Status";
	
	public static final String VIEW_JAR_DETAILS = "View Jar Details";
	public static final String VIEW_USER_DETAILS = "View User Details";
	
	
	//for audit messages
	public static final String EXPORT_FILE_NAME = "Export File Name";
	
	// for User Upload
	 
	public static interface UPLOAD_OPTIONS{
		/**
		 * Interface fields are implicitly public static final, so these act as constants; every
		 * value is one lower-case word with no spaces.
		 */
		String HOTFIX = "hotfix";
		String CLIENT = "client";
		String EXTERNAL = "external";
		String TRANSLATOR = "translator";
		String VALIDATOR = "validator";
		String MARKET_DATA = "marketdata";
	}
	
	/**
	 * name() and valueOf() use these constant names, so renaming one changes the text that valueOf
	 * accepts.
	 */
	public enum EXPORT_ACTION
	{
		ALL, CONF_USER, CC_USER;
	}

	public enum IMPORT_ACTION
	{
		ALL, CONF_USER_WITH_PROPERTIES, CONF_USER_WITHOUT_PROPERTIES, CC_USER
	}
}
