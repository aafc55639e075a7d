/*
 * Form and transfer bean for one user account: login, names, sub and comp IDs, password pair,
 * email, roles and flags. Before a save, isMissingField and toMissingFieldString test for empty or
 * space-padded values, and getValidLengthConstraint checks lengths against column limits taken
 * from a map. The action and status constants name the steps and outcomes of account management.
 * equals and hashCode use the same nine fields, so beans can be compared and kept in hash sets.
 */
package com.aldavio.admin.data;

import com.indigo.web.servlet.config.AbstractConfigBean;

import java.io.Serializable;
import java.util.HashMap;

public class UserBean extends AbstractConfigBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private int index;
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Null until set, and it takes part in neither equals nor hashCode.
	 */
	private Boolean select;

	/**
	 * User ID is an alias for the sub ID: both pairs of accessors read and write the same subId
	 * field.
	 */
	public String getUserID() {
		return getSubID();
	}
	
	public void setUserID(String userID) {
		setSubID(userID);
	}

	public String getLoginID() {
		return loginID;
	}

	public void setLoginID(String loginID) {
		this.loginID = loginID;
	}

	public String getFirstName() {
		return Firstname;
	}

	public void setFirstName(String firstname) {
		this.Firstname = firstname;
	}

	public String getLastName() {
		return Lastname;
	}

	public void setLastName(String Lastname) {
		this.Lastname = Lastname;
	}

	public String getSubID() {
		return subId;
	}

	public void setSubID(String id) {
		this.subId = id;
	}

	public String getCompID() {
		return Compid;
	}

	public void setCompID(String id) {
		this.Compid = id;
	}

	
	public String getUserAuth() {
		return userauth;
	}

	public void setUserAuth(String aValue) {
		userauth = aValue;
	}

	/**
	 * The property is named connectDetails, but it stores the connect field, which starts null.
	 */
	public Boolean getConnectDetails() {
		return connect;
	}

	public void setConnectDetails(Boolean connect) {
		this.connect = connect;
	}

	public Boolean getSelect() {
		return select;
	}

	public void setSelect(Boolean select) {
		this.select = select;
	}
	
	public String getUsrLevel() {
		return usrLevel;
	}

	public void setUsrLevel(String usrLevel) {
		this.usrLevel = usrLevel;
	}
	
	 

	/**
	 * Text fields start as "" rather than null. hashCode, equals and isInvalidField call methods
	 * on several of them, so they work only while those fields hold no null; of these setters,
	 * only setEmail turns null into "".
	 */
	private String loginID = "";
	private String Firstname = "";
	private String Lastname = "";
	private String subId = "";
	private String Compid = "";
	private String userauth = "";
	private Boolean connect;
	private String usrLevel = "";

	private String password = "";

	private String confirmPassword = "";
	private String email = "";

	private boolean viewMultipleUserLink = false;

	private String[] roles = new String[] {};// roles which are assigned to user

	private int propertiesConfigID = -1;

	private boolean basketServerClient;

	private boolean flag;

	/**
	 * Action names as plain strings. Two contain spaces or mixed case and three are single
	 * lower-case words, so matches must use these exact values.
	 */
	public static final String ACTION_CREATE_REPLACE_USER = "Create Replace User";
	public static final String ACTION_DELETE_USER = "delete";
	public static final String ACTION_SELECT_USER = "select";
	public static final String ACTION_MULTIPLE_USERS = "multiple";

	private static final String TITLE = "User Account Management";

	/**
	 * Status codes run from 3 to 8 with no gaps.
	 */
	public static final int STATUS_MISSING_FIELDS = 3;
	public static final int STATUS_CREATED = 4;
	public static final int STATUS_REPLACED = 5;
	public static final int STATUS_DB_ERROR = 6;
	public static final int STATUS_DELETED = 7;
	public static final int STATUS_SAME_SUBID = 8;

	public UserBean() {

	}

	/**
	 * Method to get Confirm Password
	 */
	public String getConfirmPassword() {
		return confirmPassword;
	}

	/**
	 * Method to set Confirm Password
	 * 
	 * @param confirmPassword
	 */
	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	/**
	 * Method to get password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Method to set password
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Null is stored as "", and the field starts as "", so getEmail never returns null and the
	 * length check and equals can call methods on it.
	 */
	public void setEmail(String email) {
		if (email == null) {
			this.email = "";
		} else {
			this.email = email;
		}
	}

	public int getPropertiesConfigID() {
		return propertiesConfigID;
	}

	public void setPropertiesConfigID(int propertiesConfigID) {
		this.propertiesConfigID = propertiesConfigID;
	}

	public boolean isBasketServerClient() {
		return basketServerClient;
	}

	public void setBasketServerClient(boolean basketServerClient) {
		this.basketServerClient = basketServerClient;
	}

	public boolean isViewMultipleUserLink() {
		return viewMultipleUserLink;
	}

	/**
	 * True for a user already stored in the DB; its sub ID and passwords are then read-only.
	 */
	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	
	public String[] getRoles() {
		return roles;
	}

	/**
	 * Method to set roles; null is stored as an empty array
	 * 
	 * @param roles
	 */
	public void setRoles(String[] roles) {
		if (roles != null) {
			this.roles = roles;
		} else {
			this.roles = new String[] {};
		}
	}

	public String getTitle() {
		return TITLE;
	}

	/**
	 * Builds a message listing the fields that are empty or surrounded with
	 * spaces, so that the user can correct them.
	 */
	public String toMissingFieldString() {
		// Each empty or space-padded field adds its label and a comma, and the closing phrase is
		// always added, even when no field failed. For example, an empty first name and a sub ID
		// of " 7" give " First Name, Sub ID, is neither Empty nor surrounded with spaces." Roles
		// are not checked here, but the confirm password is.
		StringBuffer sb = new StringBuffer();
		if (isInvalidField(getLoginID())) {
			sb.append("Ensure Login ID,");
		}
		if (isInvalidField(getFirstName())) {
			sb.append(" First Name,");
		}
		if (isInvalidField(getLastName())) {
			sb.append(" Last Name,");
		}
		if (isInvalidField(getSubID())) {
			sb.append(" Sub ID,");
		}
		if (isInvalidField(getCompID())) {
			sb.append(" Comp ID,");
		}
		if (isInvalidField(getPassword())) {
			sb.append(" Password,");
		}
		if (isInvalidField(getConfirmPassword())) {
			sb.append(" Confirm Password, ");
		}
		sb.append(" is neither Empty nor surrounded with spaces.");

		return sb.toString();
	}

	/**
	 * Checking the User Bean object's fields are valid or not.
	 * 
	 * If fields are missing then it will return true else false.
	 */
	public boolean isMissingField() {
		// Unlike toMissingFieldString, this also returns true for an empty roles array and does
		// not look at the confirm password. A bean whose only gap is its roles therefore returns
		// true here, while the message names no field.
		if (isInvalidField(getLoginID()) || isInvalidField(getFirstName()) || isInvalidField(getLastName())
				|| isInvalidField(getSubID()) || isInvalidField(getCompID()) || isInvalidField(getPassword())
				|| isInvalidField(getRoles())) {
			return true;
		} 
		return false;
	}

	/**
	 * Each key present in the map caps the length of one field; absent keys are skipped, and the
	 * result is "" when nothing is too long. For example, with LOGINID mapped to 8 and the login
	 * ID "operator01" (10 characters), the text "LoginID length cannot be greater than 8. " is
	 * appended.
	 */
	public String getValidLengthConstraint(HashMap<String, Integer> userInfoColMap) {
		StringBuffer sb = new StringBuffer();
		if (userInfoColMap.get("LOGINID") != null && getLoginID().length() > userInfoColMap.get("LOGINID")) {
			sb.append("LoginID length cannot be greater than " + userInfoColMap.get("LOGINID") + ". ");
		}
		if (userInfoColMap.get("FIRSTNAME") != null && getFirstName().length() > userInfoColMap.get("FIRSTNAME")) {
			sb.append("FIRST NAME length cannot be greater than " + userInfoColMap.get("FIRSTNAME") + ". ");
		}
		if (userInfoColMap.get("LASTNAME") != null && getLastName().length() > userInfoColMap.get("LASTNAME")) {
			sb.append("LAST NAME length cannot be greater than " + userInfoColMap.get("LASTNAME") + ". ");
		}
		if (userInfoColMap.get("SUBID") != null && getSubID().length() > userInfoColMap.get("SUBID")) {
			sb.append("SubID length cannot be greater than " + userInfoColMap.get("SUBID") + ". ");
		}
		if (userInfoColMap.get("COMPID") != null && getCompID().length() > userInfoColMap.get("COMPID")) {
			sb.append("CompID length cannot be greater than " + userInfoColMap.get("COMPID") + ". ");
		}
		if (userInfoColMap.get("USRLEVEL") != null && getUsrLevel().length() > userInfoColMap.get("USRLEVEL")) {
			sb.append("UserAuth length cannot be greater than " + userInfoColMap.get("USRLEVEL") + ". ");
		}
		if (userInfoColMap.get("PASSWORD") != null && getPassword().length() > userInfoColMap.get("PASSWORD")) {
			sb.append("Password length cannot be greater than " + userInfoColMap.get("PASSWORD") + ". ");
		}
		if (userInfoColMap.get("EMAIL") != null && getEmail().length() > userInfoColMap.get("EMAIL")) {
			sb.append("Email length cannot be greater than " + userInfoColMap.get("EMAIL") + ". ");
		}
		return sb.toString();
	}

	/**
	 * Checks whether the field is empty or surrounded with spaces.
	 * 
	 * @return true if the field is empty or has leading or trailing spaces.
	 */
	private boolean isInvalidField(String field) {
		// A value such as " a", or one made only of spaces, fails because trim changes it; the
		// field must not be null, since it is dereferenced.
		return ("".equals(field) || !field.equals(field.trim()));
	}

	/**
	 * Checks whether the array is null or empty.
	 * 
	 * @return true if the array is null or has no elements.
	 */
	private boolean isInvalidField(String[] field) {

		boolean returnValue = false;

		if (field == null || field.length <= 0) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Uses the same nine fields as equals and leaves out roles, usrLevel, confirmPassword, index,
	 * select and flag, so two beans that are equal by equals share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + loginID.hashCode();
		result = prime * result + subId.hashCode();
		result = prime * result + Compid.hashCode();
		result = prime * result + password.hashCode();
		result = prime * result + ((Firstname == null) ? 0 : Firstname.hashCode());
		result = prime * result + ((userauth == null) ? 0 : userauth.hashCode());
		result = prime * result + ((connect == null) ? 0 : connect.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((Lastname == null) ? 0 : Lastname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
		// plain UserBean.
		if (getClass() != obj.getClass())
			return false;
		UserBean other = (UserBean) obj;
		// Fields are compared one at a time, and the first difference returns false.
		if (!password.equals(other.password))
			return false;
		if (!loginID.equals(other.loginID))
			return false;
		if (!subId.equals(other.subId))
			return false;
		if (!Compid.equals(other.Compid))
			return false;
		if (Firstname.equals(null)) {
			if (!other.Firstname.equals(null))
				return false;
		} else if (!Firstname.equals(other.Firstname)) {
			return false;
		}

		if (Lastname.equals(null)) {
			if (!other.Lastname.equals(null))
				return false;
		} else if (!Lastname.equals(other.Lastname)) {
			return false;
		}

		if (connect == null) {
			if (other.connect != null)
				return false;
		} else if (!connect.equals(other.connect)) {
			return false;
		}

		if (userauth.equals("")) {
			if (!other.userauth.equals(""))
				return false;
		} else if (!userauth.equals(other.userauth))
			return false;

		if (email.equals("")) {
			if (!other.email.equals(""))
				return false;
		} else if (!email.equals(other.email))
			return false;

		return true;

	}
}
