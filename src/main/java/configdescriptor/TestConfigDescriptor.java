/*
 * Builds one description keyed /TEST Config Description with three combo-box children. Their
 * choices come from reference-based providers over /Groups, /Users and /Demo Config Description,
 * and each child is also linked to that same path. It does not implement ConfigDescriptor, unlike
 * the other descriptors here, and getConfigDescriptions returns a new one-element list each call.
 */
package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.reference.ReferenceBasedValueProvider;

import java.util.ArrayList;
import java.util.List;

public class TestConfigDescriptor {

	private static final long serialVersionUID = 1L;
	public static String cdKey = "/TEST Config Description";

	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> cds = new ArrayList<ConfigDescription>();

		ConfigDescription testCD = new ConfigDescription();

		ReferenceBasedValueProvider groupsRef = new ReferenceBasedValueProvider("/Groups");
		// The Groups child does not call setAllowOnlyProviderValues; the Users and Demo children
		// do, so only those two are restricted to provider values.
		ConfigDescription prop2 = ConfigDescriptionFactory.createComboBoxConfigDescription("Groups", String.class, groupsRef, "CATEGORY 1", "List of groups in system", false, false);
		prop2.createLink("/Groups", null, false, null);
		
		testCD.addChild(prop2);

		ReferenceBasedValueProvider usersRef = new ReferenceBasedValueProvider("/Users");
		ConfigDescription prop3 = ConfigDescriptionFactory.createComboBoxConfigDescription("Users", String.class, usersRef, "CATEGORY 1", "List of users in system", false, false);
		prop3.createLink("/Users", null, false, null);
		prop3.setAllowOnlyProviderValues(true);
		
		testCD.addChild(prop3);

		ReferenceBasedValueProvider demoRef = new ReferenceBasedValueProvider("/Demo Config Description");
		ConfigDescription prop4 = ConfigDescriptionFactory.createComboBoxConfigDescription("Demo CDs", String.class, demoRef, "CATEGORY 1", "List of demo CDs in system", false, false);
		prop4.createLink("/Demo Config Description", null, false, null);
		prop4.setAllowOnlyProviderValues(true);
	
		testCD.addChild(prop4);

		// The key is set on the parent after all three children have been added.
		testCD.setKey(cdKey);

		cds.add(testCD);

		return cds;
	}

}
