/*
 * Describes the /Groups configuration as many group instances. Each has an optional Description
 * string and an Approver list edited in a custom list editor whose choices are the current user
 * ids. An "Edit Users" action is also attached; it opens the EditUsers dialog for the selected
 * group. That dialog reads each group's Approver child through the KEY and APPROVER_KEY constants
 * defined here.
 */
package configdescriptor;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.IConfigAction;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.library.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupsConfigDescriptor implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Public, so EditUsers can build a group's config path from it.
	 */
	public static final String KEY = "/Groups";

	public static final String APPROVER_KEY = "Approver";

	/**
	 * Line width passed to createMultilineText when wrapping the Approver tooltip.
	 */
	private static final int TOOLTIP_LINE_LENGTH = 150;

	/**
	 * Reassigned with a new action object on every getConfigDescriptions call.
	 */
	private IConfigAction groupsConfigAction;

	@Override
	public List<ConfigDescription> getConfigDescriptions() {

		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();

		ConfigDescription groupsConfigDesc = new ConfigDescription();

		groupsConfigDesc.setMultipleInstances(true);

		groupsConfigDesc.setAssignability(ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE);

		groupsConfigDesc.setKey(KEY);

		ConfigDescription child = ConfigDescriptionFactory.createConfigDescription("Description", String.class, ConfigConstants.Category.Optional.name(), null, "Groups", false, null);
		groupsConfigDesc.addChild(child);

		ValueProvider valueProvider = new ValueProvider() {

			@Override
			public List<?> getValue() {
				List<String> userNames = new ArrayList<String>();
				try {
					Set<Config> users = ConfigManagerFactory.getInstance().getConfigManager().getUsers();
					for (Config config : users) {
						userNames.add(config.getId());
					}
				} catch (Exception e) {
					Log.error(GroupsConfigDescriptor.class.getName(), "getValue", "Failed fetching the users, Reason : " + e.getMessage());
				}
				return userNames;
			}

			@Override
			public boolean isSortable() {
				return true;
			}
		};

		Map<String, Object> comboEditorPropsMap = new HashMap<String, Object>();
		// The class array and value array line up by position, three entries each.
		comboEditorPropsMap.put("ConstructorParamClasses", new Class[] { Collection.class, boolean.class, boolean.class });
		comboEditorPropsMap.put("ConstructorParams", new Object[] { null, true, true });

		String edClassName = "com.aldavio.configuration.ui.editor.CustomListEditor";
		EditorProperty editorProperty = new EditorProperty(edClassName, comboEditorPropsMap);

		ConfigDescription approverCD = ConfigDescriptionFactory.createCustomEditorConfigDescription(APPROVER_KEY, editorProperty, List.class, null, ConfigConstants.Category.Optional.name(), StringUtils
				.createMultilineText(
						"Select the Approver/Approvers for the Group . If the Approver is not part of the group , the Approver will be added to the Group", TOOLTIP_LINE_LENGTH), false,
				ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG);
		approverCD.setValueProvider(valueProvider);

		groupsConfigDesc.addChild(approverCD);

		groupsConfigAction = new IConfigAction() {

			public void actionPerformed(ActionEvent actionEvent) {
			}

			// Only this three-argument form acts. It needs a non-null current config with a
			// non-null id, and uses that id as the group name.
			public void actionPerformed(ActionEvent actionEvent, Config parentConfig, Config currentConfig) {
				if (currentConfig != null) {
					String id = currentConfig.getId();
					if (id != null) {
						EditUsers editUsers = new EditUsers(id);
						// showUI returns only after its modal dialog or its error message is
						// closed.
						editUsers.showUI();
					}
				}
			}
		};

		groupsConfigDesc.addCustomAction(groupsConfigAction, "Edit Users");

		configDescriptions.add(groupsConfigDesc);

		return configDescriptions;
	}

}
