/*
 * Carries licence details for a user: the days left on the licence and a set of valid IPs, both
 * only stored and returned.
 */
package com.aldavio.admin.data;

import java.io.Serializable;
import java.util.Set;

public class UserLicenceBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int remainingDaysOnLicence;
	
	/**
	 * A raw Set that is null until setListOfValidIPs is called; the days count starts at 0.
	 */
	private Set listOfValidIPs;

	public int getRemainingDaysOnLicence() {
		return remainingDaysOnLicence;
	}

	public void setRemainingDaysOnLicence(int remainingDaysOnLicence) {
		this.remainingDaysOnLicence = remainingDaysOnLicence;
	}
	
	public Set getListOfValidIPs() {
		return listOfValidIPs;
	}

	public void setListOfValidIPs(Set listOfValidIPs) {
		this.listOfValidIPs = listOfValidIPs;
	}

}
