/*
 * Describes a configuration entry under ADMIN_ROLES_KEY that can have several instances, each with
 * an orderable Allowed Operations list. The choices in that list are the distinct operation names
 * read from AdminOperationsRoleBasedRestrictor whenever the provider is asked.
 * getConfigDescriptions builds the parent description and attaches the list as its only child. It
 * also registers AdminRolesDefaultValueProvider as the class that supplies default values.
 */
package configdescriptor;

import com.indigo.utils.Log;
import com.aldavio.admin.commons.AdminOperationsRoleBasedRestrictor;
import com.aldavio.admin.commons.AdminRolesDefaultValueProvider;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used for configuring the roles and operation values that 
 * should be reflected in OMS Commons Admin Plugin
 *
 */
public class AdminRolesConfigDescriptor  implements ConfigDescriptor {

	private static final long serialVersionUID = 1L;
	public static final String ADMIN_ROLES_KEY = "/Administration/Admin Roles";
	public static final String ALLOWED_OPERATIONS = "Allowed Operations";
 
	@Override
	public List<ConfigDescription> getConfigDescriptions() {

		List<ConfigDescription> configDescList = new ArrayList<ConfigDescription>();
		
		

		ConfigDescription roleConfigDescription = new ConfigDescription();
		roleConfigDescription.setKey(ADMIN_ROLES_KEY);

		roleConfigDescription.setMultipleInstances(true);
		roleConfigDescription.setType(List.class);
		roleConfigDescription.setDescription("Configure operations For Admin Roles");
		roleConfigDescription.setEditableValues(false);

		ValueProvider valueProvider = new ValueProvider() {

			// Builds a new list on each call. The map values pass through a HashSet, so a name
			// shared by several keys appears once: values View, View, Edit give two entries, in
			// HashSet order rather than map order. On any exception it logs a notice and returns
			// what was added so far, so callers get an empty or partial list, never an exception.
			public List<?> getValue() {
				List<String> operations = new ArrayList<String>();
				try {
					if(!operations.isEmpty()){
						return operations;
					}
					// Collect the distinct admin operation names
					Map<String, String> adminOperationsMap = AdminOperationsRoleBasedRestrictor.getInstance().getAdminOperationsMap();
					Set<String> opSet = new HashSet<String>(adminOperationsMap.values());
					for(String s: opSet){
						operations.add(s);
					}
					
				} catch (Exception e) {
					Log.notice(AdminRolesConfigDescriptor.class.getName(),"getValue", "Exceptions while getting Value from  Value Provider");
				}
				return operations;
			}

			public boolean isSortable(){
				return true;
			}
		};


		// The ALLOWED_OPERATIONS child takes its choices from the provider above and is filed in
		// the Optional category.
		ConfigDescription allowOperations = ConfigDescriptionFactory.createOrderableListConfigDescription(ALLOWED_OPERATIONS, 
													valueProvider,
													ConfigConstants.Category.Optional.name(), "", false,true, null);

		allowOperations.setAllowOnlyProviderValues(true);
		
		roleConfigDescription.addChild(allowOperations);
		// The default provider is registered as a class, not an instance, under the
		// DEFAULT_CONFIG_PROVIDER_IMPL key.
		roleConfigDescription.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DEFAULT_CONFIG_PROVIDER_IMPL.getKey(), 
				AdminRolesDefaultValueProvider.class);
		
		configDescList.add(roleConfigDescription);
		return configDescList;
	}
 
}
