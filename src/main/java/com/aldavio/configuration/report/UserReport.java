/*
 * Builds a single-sheet user report. It gathers client user accounts from the configuration store
 * and sorts them by login ID. It then looks up each user's password-history record for the
 * creation and last-active times, and turns each user into a map from column header to cell value.
 * generateReport drives the flow: populateReportData builds the rows, and ReportUtil writes them
 * with headers taken from ReportHeaders in declaration order. The header text is both the column
 * title and the map key, so the two must stay in step.
 */
package com.aldavio.configuration.report;

import com.indigo.utils.Log;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.indigo.utils.properties.IConfigUtil;
import com.aldavio.admin.data.UserBean;
import com.aldavio.password.PwdMgmtDBLayerFactory;
import com.aldavio.password.UserHistoryConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;

public class UserReport implements IReport {

	private static final String CLASS_NAME = UserReport.class.getName();
	/**
	 * Written into the Audit Type column of every row, so every row carries the same value.
	 */
	private static String AUDIT_TYPE = "User Report";
	
	/**
	 * Passed to ReportUtil as the name of the report file.
	 */
	private String fileName = "UserReport";

	/**
	 * Pattern shared by the UTC and local timestamp columns: an eight-digit year-month-day date, a
	 * dash, then 24-hour time with seconds.
	 */
	public static final String formatter = "yyyyMMdd-HH:mm:ss";

	/**
	 * Declaration order sets the column order, since getHeaders walks values(). Each header string
	 * is also the key getHeaderToDataMap uses, so renaming one changes both the title and the
	 * lookup.
	 */
	public enum ReportHeaders {
		UTC("Creation Timestamp(UTC)"), LOCAL("Creation Timestamp(Local)"), LOGIN_ID("Login ID"), FIRST_NAME("First Name"), 
		LAST_NAME("Last Name"), AUDIT_TYPE("Audit Type"), ROLE("Role Type"), TODAY_LOGIN("Today's Login Details"),
		PREVIOUS_LOGIN("Previous Login Details");

		private String header;

		private ReportHeaders(String header) {
			this.header = header;
		}

		public String getHeader() {
			return header;
		}

	}

	@Override
	public void generateReport() {
		try {
			List<ReportDataBean> reports = populateReportData();
			new ReportUtil().writeToReport(reports, getHeaders(),fileName);
		} catch (Throwable e) {
			Log.error(CLASS_NAME, "generateReport", "Error while generating user report", e);
		}
	}

	/**
	 * Produces one ReportDataBean named Users that holds one ReportInfoBean per client user, in
	 * login-ID order.
	 */
	private List<ReportDataBean> populateReportData() throws Throwable {
		List<ReportDataBean> reports = new ArrayList<ReportDataBean>();
		List<ReportInfoBean> listOfReportData = new ArrayList<ReportInfoBean>();
		Set<UserBean> users = getUsers();
		for (UserBean user : users) {
			String loginId = user.getLoginID();
			String firstName = user.getFirstName();
			String lastName = user.getLastName();
			String[] roles = user.getRoles();
			String todaysLogin = null;
			String previousLogin = null;
			UserHistoryConfig userHistory = getUserHistory(user);
			// A user whose history lookup failed or returned nothing gets no last-active time,
			// which leaves both login columns null.
			Date lastActiveDate = getLastActiveDate(userHistory);
			Date today = new Date();
			if (lastActiveDate != null) {
				String formattedTime = getFormattedLocalTime(lastActiveDate.getTime());
				// A last-active time on the current local calendar day fills Today's Login
				// Details, and one on any other day fills Previous Login Details, so at most one
				// of the two is set.
				if(DateUtils.isSameDay(lastActiveDate,today)){
					todaysLogin = formattedTime;
				} else {
					previousLogin = formattedTime;
				}
			}
			// Never null, because getCreationDate falls back to the current time;
			// getHeaderToDataMap relies on this when it calls getTime.
			Date creationDate = getCreationDate(userHistory);
			Map<String, Object> headerToDataMap = getHeaderToDataMap(loginId, firstName, lastName, roles, todaysLogin,
					previousLogin, creationDate);
			ReportInfoBean infoBean = new ReportInfoBean(headerToDataMap);
			listOfReportData.add(infoBean);
		}
		ReportDataBean dataBean = new ReportDataBean("Users", listOfReportData);
		reports.add(dataBean);
		return reports;
	}

	private Map<String, Object> getHeaderToDataMap(String loginId, String firstName, String lastName, String[] roles,
			String todaysLogin, String previousLogin, Date creationDate) {
		Map<String, Object> headerToDataMap = new HashMap<String, Object>();
		// The same instant is written twice, once in UTC and once in the server's default time
		// zone, both with the shared pattern.
		String creationTimeUTC = getFormattedUTCTime(creationDate.getTime());
		String creationTimeLocal = getFormattedLocalTime(creationDate.getTime());
		headerToDataMap.put(ReportHeaders.UTC.getHeader(), creationTimeUTC);
		headerToDataMap.put(ReportHeaders.LOCAL.getHeader(), creationTimeLocal);
		headerToDataMap.put(ReportHeaders.LOGIN_ID.getHeader(), loginId);
		headerToDataMap.put(ReportHeaders.FIRST_NAME.getHeader(), firstName);
		headerToDataMap.put(ReportHeaders.LAST_NAME.getHeader(), lastName);
		headerToDataMap.put(ReportHeaders.AUDIT_TYPE.getHeader(), AUDIT_TYPE);
		// Roles are flattened into one cell; for example, {admin, ops} becomes admin,ops.
		headerToDataMap.put(ReportHeaders.ROLE.getHeader(), getCommaSeparatedText(roles));
		headerToDataMap.put(ReportHeaders.TODAY_LOGIN.getHeader(), todaysLogin);
		headerToDataMap.put(ReportHeaders.PREVIOUS_LOGIN.getHeader(), previousLogin);
		return headerToDataMap;
	}

	/**
	 * Returns null instead of throwing when the password-management lookup fails, so one bad user
	 * does not stop the report; only the user ID is logged, not the exception.
	 */
	private UserHistoryConfig getUserHistory(UserBean user) {
		UserHistoryConfig userHistoryConfig = null;
		try {
			userHistoryConfig = PwdMgmtDBLayerFactory.getSource().getUserHistoryConfig(user.getUserID());
		} catch (Exception e) {
			Log.error(CLASS_NAME, "getUserHistory",
					"Exception occurred while retrieving user history config for user " + user.getUserID());
		}
		return userHistoryConfig;
	}

	private Date getLastActiveDate(UserHistoryConfig userHistory) {
		if (userHistory != null) {
			return userHistory.getLastActiveDate();
		}
		return null;
	}

	/**
	 * Falls back to the current time when there is no history record or it has no creation date,
	 * so such users show the report's run time as their creation timestamp.
	 */
	private Date getCreationDate(UserHistoryConfig userHistory) {
		if (userHistory != null) {
			Date creationDate = userHistory.getCreationDate();
			if (creationDate != null) {
				return creationDate;
			}

		}
		return new Date();
	}

	/**
	 * Appends a comma after every element and then chops the last character: admin and ops give
	 * admin,ops, which becomes admin,ops. With no elements the buffer stays empty and chop returns
	 * an empty string.
	 */
	private String getCommaSeparatedText(String... vars) {
		StringBuffer buffer = new StringBuffer();
		for (String var : vars) {
			buffer.append(var);
			buffer.append(",");
		}
		String text = buffer.toString();
		return StringUtils.chop(text);
	}

	private String[] getHeaders() {
		List<String> headers = new ArrayList<String>();
		ReportHeaders[] values = ReportHeaders.values();
		for (ReportHeaders header : values) {
			headers.add(header.getHeader());
		}
		return headers.toArray(new String[] {});
	}

	/**
	 * Reads every user ID from the config store and keeps those that isClient accepts and that
	 * resolve to a user. It then loads them into a TreeSet ordered by login ID. The set uses the
	 * comparator for equality, so two users with the same login ID collapse to the first one
	 * added.
	 */
	private Set<UserBean> getUsers() throws Throwable {
		List<UserBean> userBeanList = new ArrayList<UserBean>();
		IConfigUtil configUtil = ConfigUtilFactory.getInstance();
		String userIds[] = configUtil.getUserIDs();
		for (String userid : userIds) {
			if (isClient(userid)) {
				UserBean userBean = configUtil.getUser(userid);
				if (userBean != null) {
					userBeanList.add(userBean);
				}
			}
		}
		TreeSet<UserBean> set = new TreeSet<UserBean>(new LoginIDComparator());
		set.addAll(userBeanList);
		return set;
	}

	private String getFormattedUTCTime(long time) {
		return DateFormatUtils.formatUTC(time, formatter);
	}

	private String getFormattedLocalTime(long time) {
		return DateFormatUtils.format(time, formatter);
	}

	/**
	 * Rejects null or empty IDs and these accounts: the exact IDs config, trademonitor and
	 * appserver, and any ID beginning with server, such as server1.
	 */
	private boolean isClient(String userId) {
		if (com.aldavio.library.util.StringUtils.nullOrEmpty(userId)){
			return false;
		}
		if (userId.equals("config") ||
			userId.equals("trademonitor") ||
			userId.equals("appserver") ||
			userId.startsWith("server")){
			return false;
		}
		
		return true;
	}

	/**
	 * Orders by login ID in case-sensitive natural string order and sorts null beans last; the
	 * login IDs themselves are compared directly, so they must not be null.
	 */
	private class LoginIDComparator implements Comparator<UserBean> {
		@Override
		public int compare(UserBean bean1, UserBean bean2) {
			if(bean1==bean2){
				return 0;
			}
			if(bean1==null){
				return 1;
			}
			if(bean2==null){
				return -1;
			}
			return bean1.getLoginID().compareTo(bean2.getLoginID());
		}
	}

}
