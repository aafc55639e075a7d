/*
 * Prints config trees with toString(true) to inspect their layout: one tree is loaded from the
 * database at two paths, and one is built by hand in memory.
 */
package com.aldavio.configuration.test;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IConfigManagerFactory;

public class TestConfigToString {

	public static void main(String[] args) {

		// Both tests share one try, so a failure in the database test skips the in-memory one.
		try {
			testTableConfig();
			testNestedToString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void testNestedToString() {
		
		
		Config config = new Config();
		config.setKey("/Sample CD");
		config.setId("Parent");

		Config block1 = new Config();
		block1.setKey("Child1");
		block1.setValue("Child1 Value");

		// The tree holds a four-level chain under Child2 (Child2, Child21, Child211, Child2111)
		// plus a sibling child22, with Child1 and Child3 as leaves, so nesting depth shows in the
		// printed output.
		Config field21111 = new Config();
		field21111.setKey("Child2111");
		field21111.setValue("Child2111 Value");

		Config field211 = new Config();
		field211.setKey("Child211");
		field211.setValue("Child211 Value");
		field211.addChild(field21111);

		Config field21 = new Config();
		field21.setKey("Child21");
		field21.setValue("Child21 Value");
		field21.addChild(field211);

		Config block2 = new Config();
		block2.setKey("Child2");
		block2.setValue("Child2 Value");
		block2.addChild(field21);

		Config field22 = new Config();
		field22.setKey("child22");
		field22.setValue("Child 22 Value");
		block2.addChild(field22);

		Config block3 = new Config();
		block3.setKey("Child3");
		block3.setValue("Child3 Value");

		config.addChild(block1);
		config.addChild(block2);
		config.addChild(block3);

		System.out.println(config.toString(true));

	}

	/**
	 * Connects with fixed connection details and loads two ConfigPath pairs of path and name,
	 * printing each result.
	 */
	private static void testTableConfig() throws Exception {

		IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
		IConfigManager configmanager = factory.getConfigManager("jdbc:oracle:thin:@localhost:1521:PTS", "aldavio", "db-password");
		Config config = configmanager.loadConfig(new ConfigPath("/Products/AldavioEnterprise/Deployment", "Layout"));

		System.out.println(config.toString(true));

		config = configmanager.loadConfig(new ConfigPath("/Destination", "Test1"));
		System.out.println(config.toString(true));

	}

}
