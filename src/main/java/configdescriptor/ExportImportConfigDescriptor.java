/*
 * Registers one configuration entry at /Administration/Export Import Configuration. The entry
 * allows a single instance, is flagged as a page, and has a fully qualified class name string as
 * its default value. getConfigDescriptions wraps it in a new one-element list on every call.
 */
package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ExportImportConfigDescriptor implements ConfigDescriptor {
	private static final long serialVersionUID = 1L;
	private static String KEY = "/Administration/Export Import Configuration";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {
		List<ConfigDescription> cds = new ArrayList<ConfigDescription>();
		cds.add(getConfigDescription());
		return cds;
	}

	/**
	 * Builds a new description object on each call, so callers never share an instance.
	 */
	private ConfigDescription getConfigDescription() {
		ConfigDescription exportImportConfigDescription = new ConfigDescription();
		exportImportConfigDescription.setKey(KEY);
		exportImportConfigDescription.setMultipleInstances(false);
		exportImportConfigDescription.setPage(true);
		exportImportConfigDescription.setDefaultValue("com.aldavio.admin.ui.page.ExportImportConfigPage");
		return exportImportConfigDescription;

	}
}
