/*
 * Holds enums that define admin console table columns and the export and import choices. Each
 * constant pairs a display name with, in most enums, an explanatory description.
 * getUserManagementColumns and getFlatFileStatusColumns return the enum values() arrays, so
 * declaration order is the order callers receive.
 */
package com.aldavio.admin.ui.page;

/**
 * This class holds the constants required by the ui pages of the admin console.
 * Eg. What all options of the table need to be displayed .
 */
public class PageConstants {

	/**
	 * The constants are lowercase, so name() yields exactly "config", "trademonitor" and
	 * "appserver".
	 */
	public static enum SYSTEM_USERS { config, trademonitor, appserver };

	
	/**
	 * Each constant carries a header text (getName) and a longer explanation (getDescription).
	 * Declaration order is the column order returned by getUserManagementColumns.
	 */
	public static enum UserManagementColumns { Select("Select", "Allows for selecting one or more users to act upon"), LoginID(
			"Login ID", "The actual login id for the user to login into aldavio"), SubID(
			"Sub Id", "The FIX sender sub id value for the user"), ConnectBS(
			"Connect Basket Server",
			"A user with this setting checked can actually trade using Aldavio"), Roles(
			"Roles", "The user can have one or more roles assigned to them"), UserAuth("User Auth", "User Auth"), CompID(
			"Comp Id",
			"The FIX Sender Comp id"),FirstName("First Name","The first name of the user"),
			LastName("Last Name",
			"The last name of the user"),Email("Email","The email address for the user"),
			Password("Password","The password for the user"),ConfirmPassword ("Confirm Password",
			"The confirmed password for the user"), DaysRemaining("Days Remaining","Days remaining till licence expires"), 
			LicenseIPs("License IPs","Valid licence IPs");

		String columnName = "";

		String description = "";

		UserManagementColumns(String columnName, String description) {
			this.columnName = columnName;
			this.description = description;
		}

		public String getName() {
			return columnName;
		}

		public String getDescription() {
			return description;
		}

	};
	
	/**
	 * values() builds a new array on each call, so a caller can reorder or overwrite it without
	 * affecting the enum.
	 */
	public static UserManagementColumns[] getUserManagementColumns(){
		return UserManagementColumns.values();
	}
	
	/**
	 * FlatFileStatusConfigPage compares these names to choose which bean field to show. A new
	 * constant needs a matching branch there, or its cells fall back to the default table model.
	 * Renaming a header is safe because both sides read it from here.
	 */
	public static enum FlatFileColumns { ID("ID"), Name(
			"Flat File Name"), LastModified("Last Modified"), FilePointer("File Pointer"), Size(
					"Flat File Size"), Difference("Difference"), Status("Status");
		
		String columnName = "";

		FlatFileColumns(String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
		};
		
		public static FlatFileColumns[] getFlatFileStatusColumns(){
			return FlatFileColumns.values();
		}
	
		/**
		 * Descriptions start with <html>, which Swing labels and tooltips render as formatted HTML
		 * rather than plain text.
		 */
		public static enum ExportOptions { Environment("Environment", "<html><b><u>Environment </b></u>" +
									 "- Will export/import a full system configuration" +  
									 " for all the users. The Export file will contain" +
									 " data for all the configuration tables : <br>" + 
									 " <b>remotetable, userxremotetabl, fixsession, " +
									 "grouptbl, userxgrouptbl, userinfo, config, userxconfigtabl," +
									 " sharedbasketusers, strategy, customcolumntbl</b></html>"),
									UserConfig("User Config", "<html><b><u>User Config  </b></u>-" +
											" Will export a specific selected user's system " +
											"configuration settings. The Export File will contain" +
											" data for the following configuration tables : <br>" + 
											" <b>config , userxconfigtabl </b></html>"),
									UserConfigCC("User Config Custom columns only", "<html><b><u>User Config Custom Columns only </b></u>" + 
											" -  Will export a specific selected user's custom column" +
											" settings. The Export file will contain data for <b>customcolumntabl</b></html>");

		/**
		 * This field differs from Enum.name(): UserConfigCC.getName() returns "User Config Custom
		 * columns only", while name() returns "UserConfigCC".
		 */
		String name = "";
		String description = "";

		ExportOptions(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}
	};
	
	/**
	 * Environment reuses the export description, so editing ExportOptions.Environment changes
	 * both. Referring to it here makes ExportOptions initialize first. Unlike the export side,
	 * this enum has a separate UserConfigWithProperties choice.
	 */
	public static enum ImportOptions { Environment("Environment", ExportOptions.Environment.getDescription()),
									UserConfig("User Config without User properties", "<html><b><u>User Config Without User Properties</b></u> -" +
											" Will import to one or more selected users the content " +
											"of the previously exported user's system configuration settings" +
											" without the user's properties</html>"), 
									UserConfigWithProperties("User Config with User properties", "<html><b><u>User Config with User Properties</u></b> -" +
												" Will import to one or more selected users the content" +
												" of the previously exported user's system configuration " +
												"settings </html>"),
									UserConfigCC("User Config Custom Columns only", "<html><b><u>User Config Custom Columns only </b></u> -" +
											" Will import to one or more selected users the content of " +
											"the previously exported user's custom column settings.");
		
			
		String name = "";
		String description = "";

		ImportOptions(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

	};


}
