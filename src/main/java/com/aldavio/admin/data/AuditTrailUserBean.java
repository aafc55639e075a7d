/*
 * Builds a snapshot of a UserBean for audit text. The constructor copies selected fields, and
 * toString renders them on one line with the basket flag as Y or N. The password and confirm
 * password are not copied, so they never appear in that text.
 */
package com.aldavio.admin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuditTrailUserBean implements Serializable
{
	private String loginID = "";
	private String firstName = "";
	private String lastName = "";
	private String subID = "";
	private String compID = "";
	private String usrLevel = "";
	private String email = "";
	private String userAuth = "";
	private boolean viewMultipleUserLink = false;

	private String[] roles = new String[] {};

	private int propertiesConfigID = -1;
	private boolean basketServerClient;

	private UserBean userBean;

	public AuditTrailUserBean(UserBean bean)
	{
		loginID = bean.getLoginID();
		firstName = bean.getFirstName();
		lastName = bean.getLastName();
		subID = bean.getSubID();
		compID = bean.getCompID();
		usrLevel = bean.getUsrLevel();
		email = bean.getEmail();
		userAuth = bean.getUserAuth();
		viewMultipleUserLink = bean.isViewMultipleUserLink();
		// The array is shared with the UserBean, not copied, so later changes to its elements show
		// in both beans.
		roles = bean.getRoles();
		propertiesConfigID = bean.getPropertiesConfigID();
		basketServerClient = bean.isBasketServerClient();
		// Keeps the source bean so that getUserBean can return it alongside the copied fields.
		userBean = bean;
	}

	public UserBean getUserBean()
	{
		return userBean;
	}

	@Override
	public String toString()
	{
		return "Login ID=" + loginID + ", Sub ID=" + subID + ", Connect Basket Server=" + getBoolean(basketServerClient) + ", Role="
				+ Arrays.toString(roles) + ", Comp ID=" + compID + ", First Name=" + firstName + ", Last Name=" + lastName + ", Email=" + email;
	}

	/**
	 * Returns null for a null list; otherwise it builds one snapshot per bean, in the same order,
	 * and an empty list gives an empty list.
	 */
	public static List<AuditTrailUserBean> getAuditTrailUserBeanList(List<UserBean> userBeanList)
	{
		if (userBeanList == null)
		{
			return null;
		}
		List<AuditTrailUserBean> auditTrailUserBeanList = new ArrayList<AuditTrailUserBean>();
		for (UserBean bean : userBeanList)
		{
			auditTrailUserBeanList.add(new AuditTrailUserBean(bean));
		}
		return auditTrailUserBeanList;
	}

	private String getBoolean(boolean flag)
	{
		if (flag)
		{
			return "Y";
		}
		return "N";
	}
}
