/*
 * Administers user accounts for an admin UI. It lists users from the config store, creates, edits
 * and deletes them, changes passwords, turns an uploaded CSV into user beans, and stores an
 * uploaded license against selected users. Each public operation wraps its result in a WireResult.
 * The mutating ones also attach an AuditData with one message per affected user, and each message
 * includes the valid IPs and host names taken from that user's license through getLicenceInfo.
 * Storage goes through the IConfigUtil from ConfigUtilFactory, and creation and deletion also add
 * or remove a per-user config under "/Users". Column-length limits for the USERINFO table are
 * loaded once into a static map and checked before create and edit.
 */
package com.aldavio.admin.services;

import com.indigo.utils.Base64;
import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.indigo.utils.properties.IConfigUtil;
import com.indigo.web.servlet.config.MultipleUserInfoBean;
import com.indigo.web.servlet.config.UploadKeyBean;
import com.aldavio.admin.data.UserBean;
import com.indigo.zclasses.UserProfile;
import com.aldavio.admin.data.AuditData;
import com.aldavio.admin.data.AuditTrailUserBean;
import com.aldavio.admin.data.UserLicenceBean;
import com.aldavio.admin.data.WireResult;
import com.aldavio.admin.ui.page.PageConstants;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.StringUtils;
import com.aldavio.security.ILicenseValidator;
import com.aldavio.security.LicenseManager;
import com.aldavio.security.LicenseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;

/**
 * this class implements the IUserManagementService interface.
 */
public class UserManagementServiceImpl implements IUserManagementService {

	/**
	 * Maps each USERINFO column name to its maximum length. The map is static, so every instance
	 * shares it, and populateUserInfoColLenMap fills it lazily on the first create or edit while
	 * holding the map's own lock.
	 */
	private static final HashMap<String, Integer> USERINFO_COL_LEN_MAP = new HashMap<String, Integer>();

	String dbURL;

	String dbPwd;

	String dbUser;

	private static final String USER_INFO_TBL = "USERINFO";

	/**
	 * Passed to String.split, so it is a regex. Rows are split with no quote handling, so a cell
	 * that contains a comma shifts every later column by one.
	 */
	private String SEPERATOR = ",";

	/**
	 * Regex used to split the roles cell. The pipe is escaped because split takes a regex, so
	 * "ADMIN|USER" yields two roles.
	 */
	private String ROLES_SEPERATOR = "\\|";

	/**
	 * Optional header column. When it is absent, createUserInfoBean copies the subid cell into the
	 * login ID.
	 */
	private final String LOGINID_COL_NAME = "loginid";

	/**
	 * Optional header column. A missing column or a missing cell gives the bean an empty email.
	 */
	private final String EMAIL_COL_NAME = "email";

	// directly telling each column name with variable.
	private enum MandatoryColumnNames {
		/**
		 * Header names that parseHeader requires in every CSV. They are matched against header
		 * cells after lowercasing, so these constants must stay lowercase or they can never match.
		 */
		FNAME_COL_NAME("first name"), LNAME_COL_NAME("last name"), SUBID_COL_NAME("subid"), COMPID_COL_NAME("compid"), USERAUTH_COL_NAME(
		        "userauth"), PASSWORD_COL_NAME("password"), CONFPASSWORD_COL_NAME("cpassword"), ROLES("roles"), CONNECTBS_COL_NAME(
		        "connect to bs");

		private final String columnName;

		private MandatoryColumnNames(final String columnName) {
			this.columnName = columnName;
		}

		public String getColumnName() {
			return columnName;
		}
	}

	/**
	 * Reads the license file into memory and validates it once through isValidLicense. It then
	 * stores the same bytes for every selected user ID via LicenseUtil, using connection settings
	 * from the system properties DB_URL, DB_User and DB_Password. It returns "failed" when
	 * validation fails or throws. Otherwise it returns "success" with one audit message per user,
	 * listing the license's valid IP set. A storage failure for one user is swallowed, so
	 * "success" does not show that every user received the license.
	 */
	@Override
	public WireResult uploadLicense(final List<UserBean> users, final String licenseFilePath) throws Exception {
		List<String> userIds = new ArrayList<String>();
		for (UserBean user : users) {
			userIds.add(user.getUserID());
		}
		// initialize upload key bean

		final UploadKeyBean ukb = new UploadKeyBean();
		final File file = new File(licenseFilePath);
		// The buffer is sized from the file length. File.length returns 0 for a missing file,
		// giving an empty array that isValidLicense rejects.
		final byte[] bFile = new byte[(int)file.length()];
		WireResult wireResult = new WireResult();
		try {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
				// convert file into array of bytes
				fileInputStream.read(bFile);
			} finally {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}
		} catch (Exception e) {
			// A read failure is only logged, and validation then runs on whatever the buffer
			// holds.
			Log.error(this.getClass().getName(), "uploadLicense", "could not convert file into byte array");
		}

		LicenseData licenseData = null;

		try {
			licenseData = isValidLicense(userIds, ukb, bFile);
			if (licenseData == null || !licenseData.isValidLicense()) {
				wireResult.setResultData("failed");
				return wireResult;
			}
		} catch (final Throwable ex) {
			Log.error(this.getClass().getName(), "uploadLicense", "not a valid license");
			ukb.setStatus(4);
			ukb.setStatusString("Invalid License File .  Please Upload Correct License File.");
			wireResult.setResultData("failed");
			return wireResult;
		}
		final String dbURL = System.getProperty("DB_URL");
		final String dbUser = System.getProperty("DB_User");
		final String dbPwd = System.getProperty("DB_Password");
		final LicenseUtil licenseutil = LicenseUtil.getInstance(dbURL, dbUser, dbPwd);
		// Every user ID gets the same license bytes. An exception for one ID moves the loop on to
		// the next ID.
		for (int i = 0; i < userIds.size(); i++) {
			try {
				licenseutil.uploadFromByteArray(userIds.get(i).toString(), bFile);
			} catch (final Exception e) {
				continue;
			}
		}
		ukb.setStatus(3);
		ukb.setStatusString("License upload : Success ");
		Log.info(this.getClass().getName(), "processrequest", "uploaded SUCESSfully");


		AuditData auditData = new AuditData("Upload License", "Upload License");
		List<AuditTrailUserBean> auditTrailUserBean = AuditTrailUserBean.getAuditTrailUserBeanList(users);
		Set<String> userAuditMsgs = new HashSet<String>();

		for (AuditTrailUserBean auditUserBean : auditTrailUserBean) {
			StringBuffer message = new StringBuffer();
			message.append(auditUserBean.toString());

			// Reached only after validation succeeded, so licenseData and its validator are set
			// here. Every user's audit line shows the same IP set.
			Set<String> listOfIPs = licenseData.getValidator().getValidIpSet();
			message.append(", Licence IP=");
			message.append(listOfIPs);
			userAuditMsgs.add(message.toString());
		}
		auditData.setUserAuditMsgs(userAuditMsgs);
		wireResult.setAuditData(auditData);

		wireResult.setResultData("success");

		return wireResult;
	}

	/**
	 * Returns a LicenseData whose flag is true only when the file text Base64-decodes and a
	 * validator for its version initializes from the bytes. An empty user list or empty data sets
	 * status 4 and returns the default invalid data. When both are empty, the file message wins
	 * because it is set last.
	 */
	private LicenseData isValidLicense(final List<String> list, final UploadKeyBean ukbean, final byte[] fileData) throws Throwable {
		LicenseData licenseData = new LicenseData();

		if (list.isEmpty() || fileData == null || fileData.length == 0) {
			ukbean.setStatus(4);
			if (list.isEmpty()) {
				ukbean.setStatusString("Select an user to upload license");
			}
			if (fileData == null || fileData.length == 0) {
				ukbean.setStatusString("Empty License File , Invalid.");
			}
			return licenseData;
		}
		try {
			// The file holds Base64 text. The first decoded byte selects the validator version, so
			// a first byte of 2 looks up validator "2". The byte is signed and sign-extends on the
			// OR, so a first byte of 0x81 gives version -127.
			final String license = new String(fileData, "UTF-8");
			final byte[] licenseBytes = Base64.decode(license);
			int version = 0x0;
			version |= licenseBytes[0];
			final ILicenseValidator licenseValidator = LicenseManager.getLicenseValidator(Integer.toString(version));
			if (licenseValidator == null) {
				Log.info(this.getClass().getName(), "initialize", "Unable to acquire license validator for version " + version
				        + ".");
			}
			licenseValidator.init(licenseBytes);

			licenseData.setValidator(licenseValidator);
			licenseData.setValidLicense(true);

		} catch (final Exception e) {
			// Any exception while decoding or initializing leaves the flag false, and
			// uploadLicense then reports "failed".
			Log.error(this.getClass().getSimpleName(), "validateLicense", e.getMessage());
			ukbean.setStatus(4);
			ukbean.setStatusString("Invalid License File .  Please Upload Correct License File.");
		}
		return licenseData;
	}

	/**
	 * Returns the beans of all stored user IDs in the order the config util lists them. IDs named
	 * in PageConstants.SYSTEM_USERS are dropped unless includeSystemUsers is true, and IDs whose
	 * lookup returns null are skipped.
	 */
	@Override
	public WireResult getUsers(final boolean includeSystemUsers) throws Throwable {
		final List<UserBean> userBeanList = new ArrayList<UserBean>();
		final IConfigUtil configUtil = getConfigUtil();
		final String[] userids = configUtil.getUserIDs();
		UserBean userBean = null;
		for (final String userid : userids) {
			// add users to the list based on isSystemUser flag.
			if (includeSystemUsers || !isSystemUser(userid)) {
				userBean = configUtil.getUser(userid);
				if (userBean != null) {
					userBeanList.add(userBean);
				}
			}

		}

		WireResult w = new WireResult();
		w.setResultData(userBeanList);

		return w;
	}


	/**
	 * Runs processCreateReplaceUser on each bean, which writes the status and message into the
	 * bean itself. It then creates a "/Users" config only for beans that ended with
	 * STATUS_CREATED. The result data is the whole input list with each status set, and audit data
	 * is attached only when at least one user was created.
	 */
	@Override
	public WireResult save(final List<UserBean> beanList) throws Throwable {
		String result = "";

		List<UserBean> users = new ArrayList<UserBean>();
		List<UserBean> createdUser = new ArrayList<UserBean>();

		for (final UserBean bean : beanList) {
			result += processCreateReplaceUser(bean) + "\n";

			if (bean.getStatus() == UserBean.STATUS_CREATED) {
				createdUser.add(bean);
			}

			users.add(bean);
		}

		saveConfigs(createdUser);
		WireResult wireResult = new WireResult();
		wireResult.setResultData(users);

		if (!createdUser.isEmpty()) {
			AuditData auditData = new AuditData("USERS", "Save/Edit Users");

			List<AuditTrailUserBean> auditTrailUserBean = AuditTrailUserBean.getAuditTrailUserBeanList(createdUser);
			Set<String> userAuditMsgs = new HashSet<String>();

			for (AuditTrailUserBean auditUserBean : auditTrailUserBean) {
				StringBuffer message = new StringBuffer();
				message.append(auditUserBean.toString());

				// get license info for this user
				WireResult licence = getLicenceInfo(auditUserBean.getUserBean());
				// getLicenceInfo always puts a UserLicenceBean in its result, so this cast holds.
				// The IP set is empty when the user has no usable license.
				Set<String> listOfIPs = ((UserLicenceBean)licence.getResultData()).getListOfValidIPs();
				message.append(", Licence IP=");
				message.append(listOfIPs);
				userAuditMsgs.add(message.toString());
			}
			auditData.setUserAuditMsgs(userAuditMsgs);
			wireResult.setAuditData(auditData);
		}
		return wireResult;
	}

	/**
	 * Returns null for an empty list. Each bean with a non-empty user ID is deleted through the
	 * config util, marked STATUS_DELETED and collected; a bean without an ID gets status 0 and an
	 * empty message. The "/Users" configs of the deleted users are then removed. Each audit
	 * message has the form "New Value == [User Removed] || Prior Value == ..." with the prior user
	 * and license IPs. The result data is the input list.
	 */
	@Override
	public WireResult delete(final List<UserBean> userBean) throws Exception {

		if (userBean.isEmpty()) {
			return null;
		}

		IConfigUtil configUtil = null;
		configUtil = getConfigUtil();
		List<UserBean> deletedBeans = new ArrayList<UserBean>();

		for (final UserBean newBean : userBean) {
			final String deletedUserID = newBean.getUserID();
			if (StringUtils.notNullOrEmpty(deletedUserID)) {
				configUtil.deleteUser(getMultipleUserInfoBean(newBean));
				newBean.setStatus(UserBean.STATUS_DELETED);
				newBean.setStatusString(deletedUserID + " deleted successfully");
				deletedBeans.add(newBean);
			} else {
				newBean.setStatus(0);
				newBean.setStatusString("");
			}
		}

		deleteConfigs(deletedBeans);

		WireResult wireResult = new WireResult();

		if (!deletedBeans.isEmpty()) {
			AuditData auditData = new AuditData("USERS", "Delete Users");

			List<AuditTrailUserBean> auditTrailUserBean = AuditTrailUserBean.getAuditTrailUserBeanList(deletedBeans);
			Set<String> userAuditMsgs = new HashSet<String>();

			for (AuditTrailUserBean auditUserBean : auditTrailUserBean) {
				StringBuffer message = new StringBuffer();
				message.append("New Value == ");
				message.append("[User Removed] ");

				// get license info for this user
				WireResult licence = getLicenceInfo(auditUserBean.getUserBean());
				Set<String> listOfIPs = ((UserLicenceBean)licence.getResultData()).getListOfValidIPs();

				message.append("||"); // seperator
				message.append("Prior Value == ");
				message.append(auditUserBean.toString());
				message.append(", Licence IP=");
				message.append(listOfIPs);
				userAuditMsgs.add(message.toString());
			}
			auditData.setUserAuditMsgs(userAuditMsgs);
			wireResult.setAuditData(auditData);
		}
		wireResult.setResultData(userBean);


		return wireResult;
	}

	/**
	 * Returns null for empty input. It loads every stored user into a map keyed by login ID and
	 * matches each edited bean to the stored user with the same subid. It then picks one outcome
	 * in this order: status 11 when nothing changed, 10 when the new login ID belongs to another
	 * user, missing fields, 9 for a length overflow, otherwise a createUpdateUser call giving
	 * STATUS_REPLACED or STATUS_DB_ERROR. A bean with no stored match is left out of the result
	 * list. The audit pairs each replaced user's new values with the values stored before the
	 * edit.
	 */
	@Override
	public WireResult editUsers(List<UserBean> existingUsers) throws Exception {
		List<UserBean> users = new ArrayList<UserBean>();
		Map<UserBean, UserBean> newToOldDBUserMap = new HashMap<UserBean, UserBean>();

		String result = "";
		if (existingUsers.isEmpty()) {
			return null;
		}
		IConfigUtil configUtil = null;
		configUtil = getConfigUtil();
		populateUserInfoColLenMap(configUtil);
		String[] userIDs = configUtil.getUserIDs();
		Map<String, UserBean> loginIDToUserMap = new HashMap<String, UserBean>();
		List<String> loginIds = new ArrayList<String>();
		for (String userID : userIDs) {
			try {
				// A stored user whose lookup throws is logged and left out of the map. Edits to
				// that user then find no match and are dropped.
				UserBean userInDb = configUtil.getUser(userID);
				String LoginId = userInDb.getLoginID();
				loginIDToUserMap.put(LoginId, userInDb);
				loginIds.add(LoginId);
			} catch (Throwable e) {
				Log.error(UserManagementServiceImpl.class.getName(), "editUsers",
				        "exception while trying to retrieve users", e);
			}

		}

		List<UserBean> editedUsers = new ArrayList<UserBean>();

		for (UserBean userBean : existingUsers) {
			try {
				String[] loginIDs = loginIds.toArray(new String[0]);
				UserBean dbUser = null;

				// The scan continues after a match. If several stored users share a subid, the
				// last one in login-ID list order wins.
				for (String loginID : loginIDs) {
					UserBean DbContent = loginIDToUserMap.get(loginID);
					if (DbContent.getSubID().equals(userBean.getSubID())) {
						dbUser = DbContent;
						newToOldDBUserMap.put(userBean, dbUser);
						Log.info(this.getClass().getName(), "editUsers", "db user is : " + dbUser);
					}
				}

				if (dbUser == null) {
					continue;
				} else {

					if (dbUser != null && !isUserModified(userBean, dbUser)) {
						userBean.setStatus(11);
						users.add(userBean);
						continue;
					}

					UserBean alreadyInDb = null;
					// The conflict check runs only when the login ID changes, so a user keeping
					// their own login ID never conflicts with their own record.
					if (!dbUser.getLoginID().equals(userBean.getLoginID())) {
						alreadyInDb = loginIDToUserMap.get(userBean.getLoginID());
					}

					String lengthError = "";
					if (alreadyInDb != null) {
						userBean.setStatus(10);
						userBean.setStatusString("LoginID " + userBean.getLoginID() + " already exists.");
						result += userBean.getStatusString() + "\n";
					} else if (userBean.isMissingField()) {
						userBean.setStatus(UserBean.STATUS_MISSING_FIELDS);

						if (StringUtils.notNullOrEmpty(userBean.getSubID())) {
							userBean.setStatusString(userBean.toMissingFieldString());
						} else {
							userBean.setStatusString(userBean.toMissingFieldString());
						}
						result += userBean.getStatusString() + "\n";
					} else if ((lengthError = userBean.getValidLengthConstraint(USERINFO_COL_LEN_MAP)).length() > 0) {
						userBean.setStatus(9);
						userBean.setStatusString(userBean.getSubID() + " : " + lengthError);
						result += userBean.getStatusString() + "\n";
					} else {

						try {
							if (configUtil.createUpdateUser(getMultipleUserInfoBean(userBean), true)) {

								userBean.setStatus(UserBean.STATUS_REPLACED);
								userBean.setStatusString(userBean.getUserID() + " is replaced successfully.");

								// After a login-ID change, the map and list are rekeyed. Later
								// beans in the same batch then see the new ID as taken and the old
								// ID as free.
								if (!dbUser.getLoginID().equals(userBean.getLoginID()) && alreadyInDb == null) {
									loginIDToUserMap = getUpdatedloginIDToUserMap(loginIDToUserMap, dbUser.getLoginID(),
									        userBean.getLoginID());
									loginIds = getUpdatedLoginIDs(loginIds, dbUser.getLoginID(), userBean.getLoginID());
								}
								editedUsers.add(userBean);
								result += userBean.getStatusString() + "\n";
							} else {
								userBean.setStatus(UserBean.STATUS_DB_ERROR);
								userBean.setStatusString("DB Error. " + userBean.getUserID() + " Not Edited");
								result += userBean.getStatusString() + "\n";
							}

						} catch (SQLException e) {
							Log.error(this.getClass().getName(), "editUsers",
							        "Exception occurred while editing user " + userBean.getSubID() + " in DB", e);
							userBean.setStatus(UserBean.STATUS_DB_ERROR);
							userBean.setStatusString("DB Error. " + userBean.getUserID() + " Not Edited");
							result += userBean.getUserID() + " Not Edited\n";
							userBean.setAction(UserBean.ACTION_NONE);
							// The rethrown SQLException is caught by the outer handler, which logs
							// it. The bean is still added to the result with its DB error status
							// and ACTION_NONE.
							throw e;
						}
					}

				}
			} catch (Throwable e) {
				// Any other failure for this bean is logged, and the bean is still returned with
				// whatever status it had reached.
				Log.error(UserManagementServiceImpl.class.getName(), "editUsers", "Error while editing Users", e);

			}

			users.add(userBean);
		}

		WireResult wireResult = new WireResult();

		if (!editedUsers.isEmpty()) {
			AuditData auditData = new AuditData("USERS", "Save/Edit Users");

			Set<String> userAuditMsgs = new HashSet<String>();

			List<AuditTrailUserBean> auditTrailUserBean = AuditTrailUserBean.getAuditTrailUserBeanList(editedUsers);

			for (AuditTrailUserBean userBean : auditTrailUserBean) {
				// The key is the edited bean stored when the match was found, so getUserBean must
				// yield a key equal to it for the prior record to be found.
				UserBean oldBean = newToOldDBUserMap.get(userBean.getUserBean());
				AuditTrailUserBean oldAuditTrailUserBean = new AuditTrailUserBean(oldBean);
				StringBuffer message = new StringBuffer();
				message.append("New Value == ");
				message.append(userBean.toString());

				// get license info for this user
				WireResult licence = getLicenceInfo(oldBean);
				Set<String> listOfIPs = ((UserLicenceBean)licence.getResultData()).getListOfValidIPs();
				message.append(", Licence IP=");
				message.append(listOfIPs);

				message.append("||"); // seperator
				message.append("Prior Value == ");
				message.append(oldAuditTrailUserBean.toString());
				message.append(", Licence IP=");
				message.append(listOfIPs);
				userAuditMsgs.add(message.toString());
			}
			auditData.setUserAuditMsgs(userAuditMsgs);
			wireResult.setAuditData(auditData);
		}

		wireResult.setResultData(users);

		return wireResult;
	}

	/*
	 * update the loginID list with edited user's new loginID
	 */
	private List<String> getUpdatedLoginIDs(List<String> loginIds, String dbLoginID, String newLoginID) {
		// Mutates and returns the same list: it appends the new login ID and removes the first
		// occurrence of the old one. An empty list is left unchanged.
		if (!loginIds.isEmpty()) {
			loginIds.add(newLoginID);
			loginIds.remove(dbLoginID);
		}
		return loginIds;
	}

	/*
	 * update the loginID map with new user loginID
	 */
	private Map<String, UserBean> getUpdatedloginIDToUserMap(Map<String, UserBean> loginIDToUserMap, String dbLoginID,
	        String newLoginID) {
		// Moves the stored bean from the old key to the new key in place. Nothing happens when the
		// map is empty or the old key is absent. It is called only when the two IDs differ; were
		// they equal, the put followed by the remove would drop the entry.
		if (MapUtils.isNotEmpty(loginIDToUserMap)) {
			UserBean bean = loginIDToUserMap.get(dbLoginID);
			if (bean != null) {
				loginIDToUserMap.put(newLoginID, bean);
				loginIDToUserMap.remove(dbLoginID);
			}
		}
		return loginIDToUserMap;
	}

	@Override
	public WireResult processCSVFile(String FilePath) throws Exception {
		Map<String, Integer> columnIndex = new HashMap<String, Integer>();

		List<String[]> usersList = new ArrayList<String[]>();
		FileInputStream fileInputStream = null;
		BufferedReader reader = null;
		try {
			File file = new File(FilePath);
			fileInputStream = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fileInputStream));
			String line = null;
			line = reader.readLine();
			if (line != null) {
				parseHeader(line, file.getName(), columnIndex);

				// A blank line hits continue, which in a do-while jumps straight to the condition.
				// So only a null line, meaning end of file, ends the loop.
				do {
					line = reader.readLine();
					Log.notice(this.getClass().getName(), "processCSVFile", "line read = " + (line != null));
					if (line == null || (line != null && line.trim().length() == 0)) {
						continue;
					}

					// split drops trailing empty strings, so "a,b,," yields two tokens. A row
					// whose last cells are empty can therefore be reported as a column-count
					// mismatch.
					String[] tokens = line.split(SEPERATOR);
					usersList.add(tokens);
				} while (line != null);
			}
		} catch (Throwable t) {
			throw new ServletException(t.getMessage(), t);
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
		List<UserBean> usersInfoList = createUserInfoBean(usersList, columnIndex);

		WireResult wireResult = new WireResult();

		wireResult.setResultData(usersInfoList);

		return wireResult;
	}

	@Override
	public WireResult updatePassword(final UserBean[] users, final String newPassword) throws Throwable {
		List<String> userIds = new ArrayList<String>();
		if (users != null) {
			for (UserBean user : users) {
				userIds.add(user.getUserID());
			}
		}


		final WireResult wireResult = new WireResult();

		if (users == null || newPassword == null) {
			wireResult.setResultData("No User Selected");
			return wireResult;
		}

		final IConfigUtil configUtil = getConfigUtil();
		// update the new Password
		configUtil.updateUserPassword(userIds.toArray(new String[0]), newPassword);

		wireResult.setResultData("Password updated for users " + userIds);

		AuditData auditData = new AuditData("Change Password", "Change Password");
		Set<String> userAuditMsgs = new HashSet<String>();
		for (UserBean userBean : users) {
			StringBuffer message = new StringBuffer();
			message.append("Login ID=" + userBean.getLoginID() + ", Role="
			        + Arrays.toString(userBean.getRoles()) + ", Comp ID="
			        + userBean.getCompID() + ", First Name=" + userBean.getFirstName()
			        + ", Last Name=" + userBean.getLastName() + ", Email="
			        + userBean.getEmail());

			// get user licence
			WireResult licence = getLicenceInfo(userBean);
			Set<String> listOfIPs = ((UserLicenceBean)licence.getResultData()).getListOfValidIPs();
			message.append(", Licence IP=");
			message.append(listOfIPs);

			message.append(", Password Changed=");
			message.append("Y");
			userAuditMsgs.add(message.toString());

		}
		auditData.setUserAuditMsgs(userAuditMsgs);
		wireResult.setAuditData(auditData);

		return wireResult;
	}

	// get the config util instance.
	private IConfigUtil getConfigUtil() throws Exception {
		return ConfigUtilFactory.getInstance();

	}

	// performs the creating and replacing operations
	private String processCreateReplaceUser(final UserBean userBean) throws Throwable {
		IConfigUtil configUtil = null;
		configUtil = getConfigUtil();
		populateUserInfoColLenMap(configUtil);
		// The user level is forced to "1" before validation, overriding any userauth value read
		// from the CSV.
		userBean.setUsrLevel("1");

		String lengthError = "";

		try {
			// Both ID arrays are fetched again from the config util for every bean, so users
			// created earlier in the same batch count as existing.
			if (isSubIdExists(userBean.getSubID(), configUtil.getUserIDs())) {
				userBean.setStatus(UserBean.STATUS_SAME_SUBID);
				userBean.setStatusString("SubID " + userBean.getSubID() + " already exists.");
			} else if (isLoginIdExists(userBean.getLoginID(), configUtil.getLoginIDs())) {
				userBean.setStatus(10);
				userBean.setStatusString("LoginID " + userBean.getLoginID() + " already exists.");
			} else if (userBean.isMissingField()) {
				userBean.setStatus(UserBean.STATUS_MISSING_FIELDS);
				userBean.setStatusString(userBean.toMissingFieldString());
			} else if ((lengthError = userBean.getValidLengthConstraint(USERINFO_COL_LEN_MAP)).length() > 0) {
				userBean.setStatus(9);
				userBean.setStatusString(lengthError);
			} else {
				if (configUtil.createReplaceUser(userBean)) {
					userBean.setStatus(UserBean.STATUS_CREATED);
					userBean.setStatusString(userBean.getUserID() + " is created successfully.");
					Log.info(this.getClass().getName(), "", "Create message is " + userBean.getStatusString());
				} else {
					userBean.setStatus(UserBean.STATUS_REPLACED);
					userBean.setStatusString(userBean.getUserID() + " is replaced successfully.");
					Log.info(this.getClass().getName(), "", "Replace message is " + userBean.getStatusString());
				}
			}

		} catch (SQLException e) {
			userBean.setStatus(UserBean.STATUS_DB_ERROR);
			userBean.setStatusString("Error while creating User " + userBean.getSubID());

			Log.error(UserManagementServiceImpl.class.getName(), "processCreateReplaceUser", e.getMessage());

			userBean.setAction(UserBean.ACTION_NONE);
		}

		return userBean.getStatusString();
	}

	// checks whether a loginid already exists
	private boolean isLoginIdExists(final String loginID, final String[] loginIDs) {
		boolean isExists = false;
		for (int i = 0; i < loginIDs.length; i++) {
			if (loginID.equals(loginIDs[i])) {
				isExists = true;
				break;
			}
		}
		return isExists;
	}

	// checks whether a given subid exists in the existing array of usersid.
	private boolean isSubIdExists(final String userID, final String[] existingArr) {
		boolean isExists = false;
		for (int i = 0; i < existingArr.length; i++) {
			if (userID.equals(existingArr[i])) {
				isExists = true;
				break;
			}
		}
		return isExists;
	}

	// getting the column names in the tbl and their max length in a map
	private void populateUserInfoColLenMap(IConfigUtil configUtil) {
		// Loads column sizes only while the map is empty. If the table yields no columns or an
		// SQLException occurs, the map stays empty and the next call tries again.
		try {
			synchronized (USERINFO_COL_LEN_MAP) {
				if (USERINFO_COL_LEN_MAP.size() == 0) {
					Map<String, Integer> map = configUtil.getTableColumnsSizeMap(USER_INFO_TBL);
					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						USERINFO_COL_LEN_MAP.put(key, map.get(key));
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	// get multiple user info bean
	private MultipleUserInfoBean getMultipleUserInfoBean(final UserBean bean) {
		// Copies the fields that createUpdateUser and deleteUser take into a MultipleUserInfoBean
		// and returns null for a null bean. Status, status text and action are not copied.
		if (bean == null) return null;

		final MultipleUserInfoBean multipleUserInfoBean = new MultipleUserInfoBean();

		multipleUserInfoBean.setBasketServerClient(bean.isBasketServerClient());
		multipleUserInfoBean.setCompID(bean.getCompID());
		multipleUserInfoBean.setConfirmPassword(bean.getConfirmPassword());
		multipleUserInfoBean.setEmail(bean.getEmail());
		multipleUserInfoBean.setFirstName(bean.getFirstName());
		multipleUserInfoBean.setLastName(bean.getLastName());
		multipleUserInfoBean.setLoginID(bean.getLoginID());
		multipleUserInfoBean.setPassword(bean.getPassword());
		multipleUserInfoBean.setRoles(bean.getRoles());
		multipleUserInfoBean.setSubID(bean.getSubID());
		multipleUserInfoBean.setUserID(bean.getUserID());
		multipleUserInfoBean.setUsrLevel(bean.getUsrLevel());
		multipleUserInfoBean.setPropertiesConfigID(bean.getPropertiesConfigID());

		return multipleUserInfoBean;
	}

	// build user beans from the csv rows
	private List createUserInfoBean(final List<String[]> usersList, final Map<String, Integer> columnIndex)
	        throws Exception {
		List<UserBean> usersInfoList = new ArrayList<UserBean>();
		UserBean userInfoBean = null;
		for (int i = 0; i < usersList.size(); i++) {
			userInfoBean = new UserBean();
			final String[] tokens = usersList.get(i);

			try {
				if (columnIndex.get(LOGINID_COL_NAME) == null) {

					// setting the login id values same as subid values based on
					// the header info

					userInfoBean.setLoginID(tokens[columnIndex.get(MandatoryColumnNames.SUBID_COL_NAME.getColumnName())]);
				} else {
					userInfoBean.setLoginID(tokens[columnIndex.get(LOGINID_COL_NAME)]);
				}

				userInfoBean.setFirstName(tokens[columnIndex.get(MandatoryColumnNames.FNAME_COL_NAME.getColumnName())]);
				userInfoBean.setLastName(tokens[columnIndex.get(MandatoryColumnNames.LNAME_COL_NAME.getColumnName())]);
				userInfoBean.setSubID(tokens[columnIndex.get(MandatoryColumnNames.SUBID_COL_NAME.getColumnName())]);
				userInfoBean.setCompID(tokens[columnIndex.get(MandatoryColumnNames.COMPID_COL_NAME.getColumnName())]);
				userInfoBean.setUsrLevel(tokens[columnIndex.get(MandatoryColumnNames.USERAUTH_COL_NAME.getColumnName())]);
				userInfoBean.setPassword(tokens[columnIndex.get(MandatoryColumnNames.PASSWORD_COL_NAME.getColumnName())]);
				userInfoBean.setConfirmPassword(tokens[columnIndex.get(MandatoryColumnNames.CONFPASSWORD_COL_NAME
				        .getColumnName())]);

				userInfoBean.setRoles(getRolesFromToken(tokens[columnIndex.get(MandatoryColumnNames.ROLES.getColumnName())]));

				// Any value other than y or Y leaves the flag unset on the new bean.
				if ("Y".equalsIgnoreCase(tokens[columnIndex.get(MandatoryColumnNames.CONNECTBS_COL_NAME.getColumnName())]))
					userInfoBean.setBasketServerClient(true);

			} catch (ArrayIndexOutOfBoundsException e) {

				throw new Exception("<br/> The format of csv file is incorrect. File has " + columnIndex.size()
				        + " columns in the header and columns in row " + i + " doesn't match with number of columns in header ");
			}

			try {
				// With no email column, get returns null and unboxing it throws
				// NullPointerException. That exception is caught like a short row, giving an empty
				// email.
				userInfoBean.setEmail(tokens[columnIndex.get(EMAIL_COL_NAME)]);

			} catch (Exception e) {
				userInfoBean.setEmail("");
			}
			usersInfoList.add(userInfoBean);
		}
		return usersInfoList;
	}

	// get the roles
	private String[] getRolesFromToken(final String rolesString) {
		// For example, "ADMIN|TRADER" gives {"ADMIN", "TRADER"}, and an empty cell gives a single
		// empty string.
		return rolesString.split(ROLES_SEPERATOR);
	}

	// parse the header
	private void parseHeader(final String line, final String fileName, final Map<String, Integer> columnIndex)
	        throws Exception {
		// Only the whole line is trimmed and lowercased per cell, so "First Name" matches but "
		// first name" with a leading space is reported missing. A repeated name keeps its later
		// index. For example, "SubID,First Name" maps subid to 0 and first name to 1.
		final String header = line.trim();
		final String[] columns = header.split(SEPERATOR);
		for (int i = 0; i < columns.length; i++) {
			columnIndex.put(columns[i].toString().toLowerCase(), i);
		}

		for (final MandatoryColumnNames columnName : MandatoryColumnNames.values()) {
			if (!columnIndex.containsKey(columnName.getColumnName()))
				throw new Exception("</br> column [ " + columnName.getColumnName() + " ] is not defined in the header of "
				        + fileName);

		}
	}

	@SuppressWarnings("unused")
	private List<UserBean> removeSuperAdmins(List<UserBean> userBeanList) {
		List<UserBean> admins = new ArrayList<UserBean>();

		String[] roles = null;

		for (UserBean s : userBeanList) {
			roles = s.getRoles();
			List<String> userRoles = Arrays.asList(roles);
			if (roles != null && userRoles.contains("SUPER ADMIN")) {

				admins.add(s);
			}
		}
		userBeanList.removeAll(admins);

		return userBeanList;
	}

	@SuppressWarnings("unused")
	private List<UserBean> removeAdmins(List<UserBean> userBeanList) {
		List<UserBean> admins = new ArrayList<UserBean>();

		String[] roles = null;

		for (UserBean s : userBeanList) {
			roles = s.getRoles();
			List<String> userRoles = Arrays.asList(roles);
			if (roles != null && userRoles.contains("ADMIN")) {

				admins.add(s);
			}
		}
		userBeanList.removeAll(admins);

		return userBeanList;
	}

	@Override
	public WireResult getLicenceInfo(UserBean userBean) throws Exception {
		UserLicenceBean data = new UserLicenceBean();

		int remainingDaysOnLicence = -1;
		Set listOfValidIPs = new LinkedHashSet<String>();

		UserProfile userProfile = UserProfile.getUserProfile(userBean.getSubID(), userBean.getPassword());
		if (userProfile != null && userProfile.getLicenseKey() != null) {
			String license = new String(userProfile.getLicenseKey(), "UTF-8");
			byte[] licenseBytes = Base64.decode(license);
			if (licenseBytes.length > 0) {
				int version = 0x0;
				version |= licenseBytes[0];
				ILicenseValidator licenseValidator = LicenseManager.getLicenseValidator(Integer.toString(version));
				if (licenseValidator != null) {
					licenseValidator.init(licenseBytes);
					Date expirationDate = licenseValidator.getExpirationDate();
					remainingDaysOnLicence = LicenseManager.daysRemaining(expirationDate);
					listOfValidIPs.addAll(licenseValidator.getValidIpSet());
					listOfValidIPs.addAll(licenseValidator.getValidHostNameSet());
				}
			}
		}

		data.setRemainingDaysOnLicence(remainingDaysOnLicence);
		data.setListOfValidIPs(listOfValidIPs);

		WireResult result = new WireResult();
		result.setResultData(data);

		return result;
	}

	/**
	 * Case-sensitive match of the user ID against the constant names of
	 * PageConstants.SYSTEM_USERS.
	 */
	private boolean isSystemUser(final String userId) {
		boolean isSysUser = false;
		PageConstants.SYSTEM_USERS[] sysUsers = PageConstants.SYSTEM_USERS.values();

		for (PageConstants.SYSTEM_USERS sysUser : sysUsers) {
			if (sysUser.name().equals(userId)) {
				isSysUser = true;
				break;
			}
		}

		return isSysUser;

	}

	/**
	 * Returns false only when subid, compid, login ID, first and last name, user level, the
	 * connect flag, roles (same elements in the same order) and email all match. The password is
	 * not compared, so an edit that only changes the password counts as unchanged and gets status
	 * 11.
	 */
	private boolean isUserModified(UserBean editedUser, UserBean dbUser) {

		boolean isModified = false;

		if (dbUser.getSubID().equals(editedUser.getSubID()) && dbUser.getCompID().equals(editedUser.getCompID())
		        && dbUser.getLoginID().equals(editedUser.getLoginID())
		        && dbUser.getFirstName().equals(editedUser.getFirstName())
		        && dbUser.getLastName().equals(editedUser.getLastName())
		        && dbUser.getUsrLevel().equals(editedUser.getUsrLevel())
		        && BooleanUtils.toStringTrueFalse(dbUser.isBasketServerClient()).equals(BooleanUtils.toStringTrueFalse(editedUser.isBasketServerClient()))
		        && Arrays.equals(dbUser.getRoles(), editedUser.getRoles())
		        && dbUser.getEmail().equals(editedUser.getEmail())) {
			isModified = false;
		} else
			isModified = true;

		return isModified;
	}

	/**
	 * Builds a default config from the "/Users" description for each user, sets its id to the user
	 * ID, and saves them all in one batch. A missing description is logged and the method returns.
	 * A save failure is only logged, so the users still report as created.
	 */
	private void saveConfigs(List<UserBean> users) throws Exception {
		Set<Config> configsAdded = new HashSet<Config>();
		ConfigDescription userConfigDescription = ConfigManagerFactory.getInstance().getConfigManager().getConfigDescription("/Users");

		if (userConfigDescription == null) {
			Log.error(this.getClass().getName(), "saveConfigs", "Unable to load User groups config descriptor. "
			        + "User configs wont be created for users " + users);

			return;
		}

		for (UserBean user : users) {
			Config config = ConfigHelper.getDefaultConfig(null, userConfigDescription);
			config.setId(user.getUserID());
			configsAdded.add(config);
		}
		if (!configsAdded.isEmpty()) {
			try {
				ConfigManagerFactory.getInstance().getConfigManager().saveConfig(configsAdded);
				Log.notice(this.getClass().getName(), "saveConfigs", "User configs saved to DB " + configsAdded);
			} catch (Exception e) {
				Log.error(this.getClass().getName(), "saveConfigs", "Exception occurred while saving user configs to DB "
				        + configsAdded);
			}
		}
	}

	/**
	 * Deletes the "/Users" config at each user's ID in one call. Failures are only logged.
	 */
	private void deleteConfigs(List<UserBean> users) throws Exception {
		Set<ConfigPath> paths = new HashSet<ConfigPath>();
		for (UserBean bean : users) {
			ConfigPath path = new ConfigPath("/Users", bean.getUserID());
			paths.add(path);
		}
		try {
			ConfigManagerFactory.getInstance().getConfigManager().deleteConfig(paths);
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "deleteConfigs", e.getMessage());
		}
	}

	/**
	 * Result holder for isValidLicense. The flag starts false and the validator null, and
	 * uploadLicense reads the validator only after the flag is true.
	 */
	private class LicenseData {

		private boolean isValidLicense = false;
		private ILicenseValidator validator = null;

		public boolean isValidLicense() {
			return isValidLicense;
		}

		public void setValidLicense(boolean isValidLicense) {
			this.isValidLicense = isValidLicense;
		}

		public ILicenseValidator getValidator() {
			return validator;
		}

		public void setValidator(ILicenseValidator validator) {
			this.validator = validator;
		}

	}

	/**
	 * Returns an empty WireResult without contacting anything.
	 */
	@Override
	public WireResult connnectToBasketServer() throws Exception {

		return new WireResult();
	}
}
