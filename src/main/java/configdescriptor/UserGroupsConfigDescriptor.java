/*
 * Describes the /Users configuration that EditUsers reads and writes. It allows many user
 * instances and no UDFs. Each user has an orderable Groups list restricted to current group ids
 * and an Enable Self Approval boolean. The group choices are fetched fresh from the /Groups
 * configs each time the value provider is asked.
 */
package configdescriptor;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * This class is specifically designed only for Left Panel having list of
 * Users ( /Users ) as ListEditor and its children ( /Groups ) rendered as
 * Orderable List
 * 
 */
public class UserGroupsConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Public constants shared with EditUsers, which looks users up under KEY and edits their
	 * GROUPS_KEY and ENABLE_SELF_APPROVAL children.
	 */
	public static final String KEY = "/Users";

	public static final String GROUPS_KEY = "Groups";

	public static final String ENABLE_SELF_APPROVAL = "Enable Self Approval";

	@Override
	public List<ConfigDescription> getConfigDescriptions() {

		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription userGroupingPageConfigDesc = new ConfigDescription();

		userGroupingPageConfigDesc.setMultipleInstances(true);

		userGroupingPageConfigDesc.setSupportUDFs(false);

		userGroupingPageConfigDesc.setAssignability(ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE);

		userGroupingPageConfigDesc.setKey(KEY);

		ValueProvider valueProvider = new ValueProvider() {
			@Override
			public List<?> getValue() {
				List<String> groups = new ArrayList<String>();
				try {
					// On failure, the stack trace is printed and whatever group ids were gathered
					// are returned, possibly none.
					Set<Config> groupConfigs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs(GroupsConfigDescriptor.KEY);
					for (Config config : groupConfigs) {
						groups.add(config.getId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return groups;
			}

			@Override
			public boolean isSortable() {
				return true;
			}
		};

		ConfigDescription child = ConfigDescriptionFactory.createOrderableListConfigDescription(GROUPS_KEY, valueProvider, ConfigConstants.Category.Optional.name(), "", false, true, null);
		// Limits a user's Groups entries to ids returned by the provider above.
		child.setAllowOnlyProviderValues(true);

		ConfigDescription child1 = ConfigDescriptionFactory.createBooleanConfigDescription(ENABLE_SELF_APPROVAL, ConfigConstants.Category.Optional.name(), false, "Enable Self Approval", false);

		// Groups is added before Enable Self Approval, so the children keep that order.
		userGroupingPageConfigDesc.addChild(child);

		userGroupingPageConfigDesc.addChild(child1);

		configDescriptions.add(userGroupingPageConfigDesc);

		return configDescriptions;
	}

}
