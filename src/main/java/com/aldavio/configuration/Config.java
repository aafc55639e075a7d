package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.object.property.Property;
import com.aldavio.library.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a user or system defined property tree. A ConfigDescription
 * describes the application's Configs.
 * 
 * <P>
 * Conceptually, a Config is a tree structure that contains key/value pairs.
 * 
 * <p>
 * The Config root is defined using a UML-like notation:
 * 
 * <pre>
 * Package.ClassName![instance name]
 * </pre>
 * 
 * Each node attached to the root is either of the type package, class,
 * instance, or method. Leaf nodes of a Config tree are either method names or
 * instance names. Intermediate nodes are either package, class or instance
 * names. For example, consider the Config with root name
 * "com.aldavio.utils.ProcessLog" and some leaf nodes to extend that root were
 * listed as "setMatchingEnabled", and "getInstance". In this case,
 * "setMatchingEnabled" and "getInstance" are method names.
 * <p>
 * An example showing the conceptual description of the tree:
 * <p>
 * com.aldavio.utils.test Config tree conceptual representation
 * <pre>
 *                          Config ( com.aldavio.utils.cfg.test.Test![debugInstance])
 *                                            |
 *                 ___________________________|__________________________
 *                 |          |         |            |                   |
 *             setString  getInteger getChar  getMethodName    getSubConfigTest
 *                                                                   ___|____________
 *                                                                   |               |
 *                                                             getInternalChar  setSubString
 * </pre>
 * 
 * The actual tree can be represented by the following structure for the above example:
 * 
 * <pre>
 *                          Config ( Key = com.aldavio.utils.cfg.test.Test![debugInstance])
 *                                            |
 *                 ___________________________|__________________________
 *                 |          |         |      |       |                 |
 *             Config      Config    Config   Config   Config           Config
 *             key=        key=      key=     key=      key=              key=getSubConfigTest
 *             setString   getInteger getChar  getString getMethodName     ___|____________
 *                                                                         |               |
 *                                                                       Config          Config
 *                                                                       key=            key= 
 *                                                                       getInternalChar setSubString
 *                    
 * </pre>
 *                
 * Notice in the above Config there is a key named 'getSubConfigTest' that has children. The children
 * of this key belong to 'getSubConfigTest' implying the subhierarchal relationship of nodes within the Config
 * hierarchy. So, you should treat the 'key' of a Config as the relative name of the Config node, but
 * you should treat the id as the absolute path of the Config key within the Config hierarchy. For 
 * example, the Config 'com.aldavio.utils.cfg.test.ConfigTest![debugInstance]' has a child key named 
 * 'getSubConfigTest'. Even though 'getSubConfigTest' relative to the Config's parent is just 'getSubConfigTest',
 * absolutely 'getSubConfigTest' is 'com.aldavio.utils.cfg.test.ConfigTest![debugInstance]/getSubConfigTest'. 
 * Also the children of 'getSubConfigTest', that is 'getInternalChar' and 'setSubString' have the id 
 * 'com.aldavio.utils.cfg.test.ConfigTest![debugInstance]/getSubConfigTest/getInternalChar' and 
 * 'com.aldavio.utils.cfg.test.ConfigTest![debugInstance]/getSubConfigTest/setSubString',respectively.
 * 
 * @see ConfigDescription
 */
public class Config implements Serializable {

	private static final long serialVersionUID = 0L;

	private String key;
	private List<Config> children = createList();
	private Config parent;
	private Object value;
	private String id;

	// Indicates whether this config is user-defined
	private boolean userDefined;
	
	// Indicates whether this config is readonly or not.
	private boolean readOnly;
	
	// Represents who has access to effectuate the Config. permissions &
	// roles are maintained in the Permissions object within the Config.
	private Permissions permissions;

	private boolean global;

	private Map<String, Serializable> attributeMap = new HashMap<String, Serializable>();
	
	/**
	 * The field is transient, so a deserialized Config has a null status rather than UN_COMMITED.
	 */
	@Deprecated
	private transient STATUS status = STATUS.UN_COMMITED;

	@Deprecated
	public static enum STATUS implements Serializable {
		UN_COMMITED, COMMITED
	}

	/**
	 * This is called from the field initializer, so an override runs before a subclass's own
	 * fields are initialized.
	 */
	protected List<Config> createList() {
		return new LinkedList<Config>();
	}

	public boolean isUserDefined() {
		return userDefined;
	}

	public void setUserDefined(boolean userDefined) {
		this.userDefined = userDefined;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Convenience method to get the class object of the value.
	 * 
	 * @return The class object of the value of the config node
	 */
	public Class<?> getType() {
		// Returns null when the value is null.
		return value == null ? null : (value.getClass());
	}

	/**
	 * @return The child configs
	 */
	public synchronized List<Config> getChildren() {
		// Other methods treat a null list as empty; this one recreates it so callers always get a
		// list. The returned list is the internal one, so adding to it directly does not set the
		// child's parent.
		if (children == null) {
			children = createList();
		}
		return children;
	}

	/**
	 * @param children
	 *            The Configs to be set
	 */
	public synchronized void setChildren(List<Config> children) {
		// Appends to the existing children rather than replacing them, and sets each one's parent.
		for (Config child : children) {
			addChild(child);
		}
	}

	/**
	 * @return true if the config has children, false otherwise
	 */
	public synchronized boolean hasChildren() {
		return children != null && children.size() > 0;
	}

	/**
	 * @return the number of child configs this Config has
	 */
	public synchronized int getChildCount() {
		return children == null ? 0 : children.size();
	}

	/**
	 * Returns a list of User Defined Config objects
	 * 
	 * @return List<Config>
	 */
	public synchronized List<Config> getUserDefinedConfigs() {
		List<Config> children = getChildren();
		List<Config> udfList = new ArrayList<Config>();
		for (Config config : children) {
			if(config.isUserDefined()){
				udfList.add(config);
			}
		}
		return udfList;
	}

	/**
	 * Add the given Config as a child of the current Config and sets this
	 * Config as its parent.
	 * 
	 * @param child
	 *            The Config to be added
	 */
	public synchronized void addChild(Config child) {
		child.setParent(this);
		getChildren().add(child);
	}

	/**
	 * @param child
	 *            The Config to be removed
	 */
	public synchronized void removeChild(Config child) {
		// Matches by equals (key and id) and removes only the first such child. The removed child
		// keeps its parent reference.
		getChildren().remove(child);
	}

	/**
	 * Removes Config attached to this tree's key.
	 * 
	 * @param key
	 *            The key of the Config to be removed
	 */
	public synchronized void removeChild(String key) {
		Config c = getChild(key);
		if (c == null) {
			return;
		}
		removeChild(c);
	}

	/**
	 * Replaces the Config corresponding to the given index with the given
	 * Config
	 * 
	 * @param index
	 *            The index of the Config to be replaced
	 * @param child
	 *            The Config which to be used to replace
	 */
	public synchronized void setChild(int index, Config child) {
		child.setParent(this);
		getChildren().set(index, child);
	}

	/**
	 * Return the child Config corresponding to the given index
	 * 
	 * @param index
	 * @return The child Config
	 */
	public synchronized Config getChild(int index) {
		return getChildren().get(index);
	}

	/**
	 * Return the child Config corresponding to the given key
	 * 
	 * @param key
	 *            The key of the Config to be returned
	 * @return The child Config
	 */
	public synchronized Config getChild(String key) {
		// Returns the first child whose key matches exactly. Keys may repeat; see getAllChildren.
		for (Config child : getChildren()) {
			if (child.getKey().equals(key)) {
				return child;
			}
		}
		return null;
	}



	/**
	 * Return the child Config corresponding to the given id(absolute name of the
	 * Config node)
	 * 
	 * @param id
	 *            The name of the Config to be returned
	 * @return The child Config
	 */
	public synchronized Config getChildById(String id) {
        if (id == null) {
            return null;
        }
		// Only direct children are searched, not deeper descendants.
		for (Config child : getChildren()) {
            if (id.equals(child.getId())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Use this method with follow care. Only use when instance needs to be
	 * guaranteed to be synchronized.
	 * 
	 * @param name
	 *            The key of the Configs to be returned.
	 * @return The list of Configs matching the given key.
	 */
	public synchronized List<Config> getAllChildren(String name) {
		// A new list is built on each call, so changes to it do not affect this node's children.
		List<Config> configs = Collections.synchronizedList(new ArrayList<Config>());
		if(children != null) {
			for (Config child : children) {
				if (child.getKey().equals(name)) {
					configs.add(child);
				}
			}
		}
		return configs;
	}

	/**
	 * @return Name of the key for this node
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            The key to be set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return The parent Config
	 */
	public Config getParent() {
		return parent;
	}

	/**
	 * Use this method with follow care, it might be better to use
	 * addChild(Config) of the parent method.
	 * 
	 * @param parent
	 *            The parent to set
	 */
	public void setParent(Config parent) {
		this.parent = parent;
	}

	/**
	 * If value is a Boolean, then this is its boolean value
	 * 
	 * @return True or False
	 */
	public boolean getBooleanValue() {
		// A null value yields false. A value of another type throws ClassCastException, and the
		// typed getters below follow the same rule with 0 or "" for null.
		if( value == null){
			return false;
		}
		return ((Boolean) value).booleanValue();
	}

	/**
	 * If value is a Short, then this is its Short value
	 * 
	 * @return short value
	 */
	public short getShortValue() {
		if( value == null){
			return 0;
		}
		return ((Short) value).shortValue();
	}

	/**
	 * If value is a Character, then this is its character value
	 * 
	 * @return char value
	 */
	public char getCharValue() {
		if( value == null){
			return 0;
		}
		return ((Character) value).charValue();
	}

	/**
	 * If value is an Integer, then this is its integer value
	 * 
	 * @return int value
	 */
	public int getIntValue() {
		if( value == null){
			return 0;
		}
		return ((Integer) value).intValue();
	}

	/**
	 * If value is a Long, then this is its long value
	 * 
	 * @return long value
	 */
	public long getLongValue() {
		if( value == null){
			return 0L;
		}
		return ((Long) value).longValue();
	}

	/**
	 * If value is a Float, then this is its float value
	 * 
	 * @return float value
	 */
	public float getFloatValue() {
		if( value == null){
			return 0;
		}
		return ((Float) value).floatValue();
	}

	/**
	 * If value is a Double, then this is its double value
	 * 
	 * @return value
	 */
	public double getDoubleValue() {
		if( value == null){
			return 0;
		}
		return ((Double) value).doubleValue();
	}

	/**
	 * If value is a Obfuscated String, the value will be of type String.
	 * 
	 * @return The decrypted String
	 */
	public String getObfuscatedString() {
		// A null value and a failed decryption both give "", so callers cannot tell them apart;
		// the cause is only logged. A non-String value fails the cast inside the try and ends the
		// same way.
		if( value == null){
			return "";
		}
		try {
			return ConfigHelper.decrypt((String) value);
		} catch (Exception e) {
			Log.error(getClass().getName(), "getObfuscatedString", "Failed Decrypting value: Reason : "
					+ e.getMessage());
		}
		return "";
	}

	/**
	 * If value is a Calendar, then this is its calendar value
	 * 
	 * @return value
	 */
	public Calendar getCalendar() {
		return (Calendar) value;
	}

	/**
	 * If value is a String, then this is its String value. Will return empty
	 * string if value is null.
	 * 
	 * @return value
	 */
	public String getStringValue() {
		if( value == null){
			return "";
		}
		return (String) value;
	}

	/**
	 * If value is a String, then this is its trimmed String value
	 * 
	 * @return String
	 */
	public String getTrimmedStringValue() {
		return getStringValue().trim();

	}

	/**
	 * @param value
	 *            The value to be set
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Returns the value of the Config as an Object
	 * 
	 * @return value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @return The id of the Config
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            The id to be set
	 */
	public void setId(String id) {
		this.id = id;
	}

	@Deprecated
	public STATUS getStatus() {
		return status;
	}

	@Deprecated
	public void setStatus(STATUS status) {
		this.status = status;
	}

	/**
	 * Returns all the children configs that sub-leveled under this config.
	 * 
	 * @return list of configs that are sub-leveled under this config.
	 */
	public List<Config> getAllDescendents() {
		return getAllDescendents(null, this);
	}

	/**
	 * Returns all the children configs that sub-leveled under this config.
	 * 
	 * @param list
	 * @param parent
	 * @return list of configs that are sub-leveled under this config.
	 */
	private List<Config> getAllDescendents(List<Config> list, Config parent) {
		// Depth-first, each parent before its children, excluding this node. For example, a root
		// with A (which has child A1) and B gives [A, A1, B].
		if (list == null)
			list = new LinkedList<Config>();

		if (parent.hasChildren()) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				Config childCOnfig = parent.getChild(i);
				list.add(childCOnfig);
				getAllDescendents(list, childCOnfig);
			}
		}
		return list;
	}

	public Map<String, Serializable> getAttributeMap() {
		return attributeMap;
	}

	/**
	 * @param attributeMap
	 */
	public void setAttributeMap(Map<String, Serializable> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public void addAttribute(String attrName, Serializable attrValue) {
		if (attributeMap == null) {
			attributeMap = new HashMap<String, Serializable>();
		}
		attributeMap.put(attrName, attrValue);
	}

	public Serializable getAttribute(String attrName) {
		if (attributeMap != null) {
			return attributeMap.get(attrName);
		}
		return null;
	}

	/**
	 * Creates a deep and complete copy of this Config and all of its children
	 * 
	 * @return The copy
	 */
	public Config copy() {
		// The copy shares the original's parent reference but is not in that parent's child list.
		// Value, permissions and attribute values are shared. Only the attribute map and the child
		// nodes are new, and each copied child's parent is the copy.
		Config config = new Config();
		config.key = key;
		config.parent = parent;
		config.value = value;
		config.id = id;
		config.readOnly = readOnly;
		config.userDefined = userDefined;
		config.permissions = permissions;
		config.global = global;
		if( attributeMap != null){
			config.attributeMap = new HashMap<String,Serializable>(attributeMap);	
		}
		
		if (children != null && (!children.isEmpty())) {
			for (Config childConfig : children) {
				config.addChild(childConfig.copy());
			}
		}
		return config;
	}

	/**
	 * Key and id must not change while the node sits in a hash-based collection, or it can no
	 * longer be found there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Equality uses only key and id, so value, children, permissions and flags are ignored.
	 * removeChild(Config) and other equals-based list lookups therefore match any node with the
	 * same key and id. Use FullConfigComparator to compare whole trees.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof Config) {
			Config config = (Config) obj;
			return Util.equals(config.getKey(), getKey()) && Util.equals(config.getId(), getId());
		}
		return false;
	}

	/**
	 * Class responsible for comparing two Configs:
	 * The root of the trees as well as the entirety of their children.
	 */
	public static class FullConfigComparator {
		private static FullConfigComparator INSTANCE = new FullConfigComparator();

		private FullConfigComparator() {
		}

		public static FullConfigComparator getInstance() {
			return INSTANCE;
		}

        /**
         * Children are compared in order, so the same children in a different order are unequal.
         * Permissions, attributes and flags are not compared.
         */
        public boolean configsEqual(Config first, Config second) {
            if (first == null) {
                return second == null;
            }
            if (second == null) {
                return first == null;
            }

            return Util.equals(first.getKey(), second.getKey()) && Util.equals(first.getId(), second.getId())
                    && valueEqual(first, second) && childrenEqual(first, second);
        }

        private boolean valueEqual(Config first, Config second) {
            Object firstValue = first.getValue();
            Object secondValue = second.getValue();

            if (firstValue == null) {
                return secondValue == null;
            }
            if (secondValue == null) {
                return firstValue == null;
            }

            return firstValue.equals(secondValue);
        }

		private boolean childrenEqual(Config first, Config second) {
			// getChildCount treats a null list as zero, so a null child list and an empty one
			// compare equal.
			if (first.getChildCount() != second.getChildCount()) {
				return false;
			}

            for (int childCount = 0; childCount < first.getChildCount(); childCount++) {
                if (!configsEqual(first.getChild(childCount), second.getChild(childCount))) {
                    return false;
				}
			}

			return true;
		}
	}


	public static Property PROPERTY_KEY = new Property("Key", Config.class);
	public static Property PROPERTY_ID = new Property("Id", Config.class);

	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}
	
	public void addRolesPermissions(String role, Set<Permissions.PERMISSION> rolesPermissions){
		// A blank role or a null set is ignored without notice.
		if (StringUtils.isBlank(role) || rolesPermissions == null) {
			return;
		}
		if (permissions == null) {
			permissions = new Permissions();
		}
		// When the role has no entry, or an empty one, the caller's set itself is stored. Later
		// additions for the role then change that set. The varargs overload passes a fresh set
		// instead.
		Set<Permissions.PERMISSION> existingPermissions = permissions.getRolesPermissions().get(role);
		if (existingPermissions == null || existingPermissions.isEmpty()) {
			permissions.getRolesPermissions().put(role, rolesPermissions);
		} else {
			existingPermissions.addAll(rolesPermissions);
			permissions.getRolesPermissions().put(role, existingPermissions);
		}
	}
	
	public void addRolesPermissions(String role, Permissions.PERMISSION... rolesPermissions) {
		if (StringUtils.isBlank(role) || rolesPermissions == null) {
			return;
		}
		Set<Permissions.PERMISSION> rolesPermission = new HashSet<Permissions.PERMISSION>();
		for (Permissions.PERMISSION per : rolesPermissions) {
			rolesPermission.add(per);
		}
		addRolesPermissions(role, rolesPermission);
	}

	public void addUserPermissions(String user, Set<Permissions.PERMISSION> userPermissions) {
		if (StringUtils.isBlank(user) || userPermissions == null) {
			return;
		}
		if (permissions == null) {
			permissions = new Permissions();
		}
		// Same merge rule as addRolesPermissions: the caller's set is stored as is when the user
		// has no entry, or an empty one.
		Set<Permissions.PERMISSION> existingPermissions = permissions.getUserPermissions().get(user);
		if (existingPermissions == null || existingPermissions.isEmpty()) {
			permissions.getUserPermissions().put(user, userPermissions);
		} else {
			existingPermissions.addAll(userPermissions);
			permissions.getUserPermissions().put(user, existingPermissions);
		}
	}

	/**
	 * Adds a user's permissions component into the Config's permissions model.
	 * 
	 * @param userInputPermissions
	 */
	public void addUserPermissions(String user, Permissions.PERMISSION... userInputPermissions) {
		if (StringUtils.isBlank(user) || userInputPermissions == null) {
			return;
		}
		Set<Permissions.PERMISSION> userPermissions = new HashSet<Permissions.PERMISSION>();
		for (Permissions.PERMISSION per : userInputPermissions) {
			userPermissions.add(per);
		}
		addUserPermissions(user, userPermissions);
	}

	/**
	 * Adds a group's permissions component into the Config's permissions model.
	 * 
	 * @param groupPermissions
	 */
	public void addGroupPermissions(String group, Set<Permissions.PERMISSION> groupPermissions) {
		if (StringUtils.isBlank(group) || groupPermissions == null) {
			return;
		}
		if (permissions == null) {
			permissions = new Permissions();
		}
		// Same merge rule as addRolesPermissions, keyed by group name.
		Set<Permissions.PERMISSION> existingPermissions = permissions.getGroupPermissions().get(group);
		if (existingPermissions == null || existingPermissions.isEmpty()) {
			permissions.getGroupPermissions().put(group, groupPermissions);
		} else {
			existingPermissions.addAll(groupPermissions);
			permissions.getGroupPermissions().put(group, existingPermissions);
		}
	}

	/**
	 * Adds a group's permissions component into the Config's permissions model.
	 * 
	 * @param inputPermissions
	 */
	public void addGroupPermissions(String group, Permissions.PERMISSION... inputPermissions) {
		if (StringUtils.isBlank(group) || inputPermissions == null) {
			return;
		}
		Set<Permissions.PERMISSION> groupPermissions = new HashSet<Permissions.PERMISSION>();
		for (Permissions.PERMISSION per : inputPermissions) {
			groupPermissions.add(per);
		}
		addGroupPermissions(group, groupPermissions);
	}

	/**
	 * Returns the permissions for this Config.
	 * 
	 * If for some reason we cannot return a user-based permission for this
	 * Config, we will check the permission for its parent. This is done
	 * recursively.
	 * 
	 * @return the permissions of the given user for this Config
	 */
	public Set<Permissions.PERMISSION> getPermissions(String user) {
		// Super admins bypass every node and description entry. If the node chain yields nothing,
		// the description looked up by this key is asked. Failing that, the parent's description's
		// child with this key is asked. The defaults apply only if both give null.
		if (ConfigHelper.isSuperAdmin()) {
			return ConfigHelper.allAccessPermissions;
		}
		Set<Permissions.PERMISSION> configPermissions = getConfigPermissions(user);
		if (configPermissions != null) {
			return configPermissions;
		}

		ConfigDescription configDescription = ConfigCollectionManager.getInstance()
				.getConfigDescriptionCollection().lookupByConfigKey(getKey());
		// For User or Group configs we do not have a configdescription for the
		// same as we derive these based on the config node.
		if (configDescription == null) {
			String cdKey = (getParent() != null) ? getParent().getKey() : null;
			ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance()
					.getConfigDescriptionCollection();
			if (cdCollection != null) {
				configDescription = (cdCollection.lookupByConfigKey(cdKey) != null) ? cdCollection.lookupByConfigKey(
						cdKey).getChild(getKey())
						: null;
			}
		}
		if (configDescription != null) {
			Set<Permissions.PERMISSION> configDescriptionPermissions = configDescription.getPermissions(user, true);
			if (configDescriptionPermissions != null) {
				return configDescriptionPermissions;
			}
		}
		return ConfigHelper.defaultPermissions;
	}
	
	/**
	 * Returns the permisons for this Config.
	 * 
	 * If no user, role, group or global permissions are found on this Config or
	 * any of its parents, then we return null indicating no corresponding
	 * permissions are available.
	 * 
	 * @return Set
	 */
	private Set<Permissions.PERMISSION> getConfigPermissions(String user) {
		// Permissions are resolved at each node in this order. First this user's own set, then the
		// union of the sets for all the current user's roles, then full access for the ADMIN
		// group. After that come the configured group's set, then the "GLOBAL" group entry, then
		// the same walk on the parent. A user entry wins even if it is an empty set. Null means
		// nothing was found up to the root.
		Permissions permissions = getPermissions();
		Set<Permissions.PERMISSION> currentUserPermissions = permissions != null ? permissions.getUserPermissions().get(
				user) : null;
		if (currentUserPermissions != null) {
			return currentUserPermissions;
		} else {
			// The group is read from the property file on every call and defaults to "CLIENT". It
			// does not come from the node.
			String group = PropertyFile.getInstance().getProperty(
					ConfigConstants.CONFIGURABLE_PROPERTY.CONFIG_PERMISSION_GROUP.getValue(), "CLIENT");
			List<String> userRoles = ConfigHelper.getUserRoles();
			Set<Permissions.PERMISSION> rolesPermissions = new HashSet<Permissions.PERMISSION>();
			if (permissions != null) {
				for (String r : userRoles) {
					if (permissions.getRolesPermissions().get(r) != null) {
						rolesPermissions.addAll((permissions.getRolesPermissions().get(r)));
					}
				}
			}
			if (!rolesPermissions.isEmpty()) {
				return rolesPermissions;
			} else {
				// Members of the ADMIN group get full access.
				if (group.equalsIgnoreCase("ADMIN")) {
					return ConfigHelper.allAccessPermissions;
				}
				/*
				 * If the group that this user belongs to were defined in the
				 * Config's permissions, again return those permissions. We
				 * return the client permissions for a client, the broker's
				 * permissions for a broker, etc.
				 */
				Set<Permissions.PERMISSION> groupPermissions = permissions != null ? permissions.getGroupPermissions()
						.get(group) : null;
				if (groupPermissions != null) {
					return groupPermissions;
				} else {
					Set<Permissions.PERMISSION> globalPermissions = permissions != null ? permissions
							.getGroupPermissions().get("GLOBAL") : null;
					if (globalPermissions != null) {
						return globalPermissions;
					} else {
						// No specific permissions were found for this config,
						// try to recursively go up to
						// check the parent if it has permissions.
						Config parent = getParent();
						if (parent != null) {
							Set<Permissions.PERMISSION> parentPermissions = parent.getConfigPermissions(user);
							if (parentPermissions != null) {
								return parentPermissions;
							}
						}
					}
				}
			}
		}
		return null;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public boolean isGlobal() {
		return global;
	}

	/**
	 * Returns the keys and values of the User Defined child Configs
	 * 
	 * @return
	 */
	public Map<String, String> getUserDefinedFields() {
		// The map keeps child order. A null value becomes "", and a repeated key keeps the last
		// value.
		Map<String, String> userDefinedMap = new LinkedHashMap<String, String>();
		for (Config childConfig : getChildren()) {
			if(childConfig.isUserDefined()){
				// Value cannot be null
				String value = childConfig.getValue() != null ? childConfig.getValue().toString() : "";
				userDefinedMap.put(childConfig.getKey(), value);
			}
		}
		return userDefinedMap;
	}

	/**
	 * Returns the value of the child config for the keys specified
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public Object getValue(String key) {
		// The description default is looked up only when the child exists with a null value; a
		// missing child yields null. The description is found by this node's key, not its id.
		Object childValue = null;
		Config child = getChild(key);
		if( child != null){
			childValue = child.getValue();
			// Return the default value, instead of string empty
			if( childValue == null){
				ConfigDescription configDescription = ConfigCollectionManager.getInstance()
				.getConfigDescriptionCollection().lookupByConfigKey(getKey());
				if (configDescription != null) {
					ConfigDescription childCd = configDescription.getChild(key);
					if (childCd != null) {
						childValue = childCd.getDefaultValue();
					}
				}
			}
		}
		return childValue; 
	}

	/**
	 * Returns, for each child Config, its child with the given key, mapped by
	 * the key of the child Config
	 * 
	 * @param key
	 * @return
	 */
	public Map<String, Config> getConfigs(String key) {
		Map<String, Config> childConfigs = new HashMap<String, Config>();
		// Children that share a key collide in the map, and the later one in list order wins.
		for (Config childConfig : getChildren()) {
			Config child = childConfig.getChild(key);
			if (child != null) {
				childConfigs.put(childConfig.getKey(), child);
			}
		}
		return childConfigs;
	}

	/**
	 * Returns the User Defined child Config whose key matches the specified
	 * key, ignoring case
	 * 
	 * @param udfKey
	 * 
	 * @return
	 */
	public Config getUserDefinedConfig(String udfKey) {
		for (Config childConfig : getChildren()) {
			// Unlike getChild(String), this match ignores case and skips children that are not
			// user-defined.
			if (childConfig.isUserDefined() && childConfig.getKey().equalsIgnoreCase(udfKey)) {
				return childConfig;
			}
		}
		return null;
	}

	/**
	 * Returns the value of the child config for the keys specified, or null
	 * if the value for the key is not of type (java.lang) Integer.
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public Integer getInteger(String key) {
		Object childValue = getValue(key);
	    if( childValue == null){
			ConfigDescription configDescription = ConfigCollectionManager.getInstance()
			.getConfigDescriptionCollection().lookupByConfigKey(getKey());
			ConfigDescription childCd = configDescription != null ? configDescription.getChild(key) : null;
			childValue = childCd != null ? childCd.getDefaultValue() : null;
		}
		// A value of any other type, such as a Long stored under this key, yields null rather than
		// being converted.
		if (childValue instanceof Integer) {
			return (Integer) childValue;
		}
		return null;
	}

	/**
	 * Returns the value of the child config for the keys specified, or 0 if
	 * the value for the key is not of type (java.lang) Integer.
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public int getInt(String key) {
		// A result of 0 covers both a missing key and a value of another type.
		int returnValue =0; 
		Integer value = getInteger(key);
		if( value != null){
			returnValue = value.intValue();
		} 
		return returnValue;
	}

	/**
	 * Returns the value of the child config for the keys specified, or null
	 * if the value for the key is not of type (java.lang) Long.
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public Long getLong(String key) {
		Object childValue = getValue(key);
		if( childValue == null){
			ConfigDescription configDescription = ConfigCollectionManager.getInstance()
			.getConfigDescriptionCollection().lookupByConfigKey(getKey());
			ConfigDescription childCd = configDescription != null ? configDescription.getChild(key) : null;
			childValue = childCd != null ? childCd.getDefaultValue() : null;
		}
		if (childValue instanceof Long) {
			return (Long) childValue;
		}
		return null;
	}

	/**
	 * Returns the value of the child config for the keys specified, or 0 if
	 * the value for the key is not of type (java.lang) Long.
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public long getlong(String key) {
		long returnValue =0L; 
		Long value = getLong(key);
		if( value != null){
			returnValue = value.longValue();
		} 
		return returnValue;
	}

	/**
	 * Returns the value of the child config for the keys specified, or null
	 * if the value for the key is not of type (java.lang) Double
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public Double getDouble(String key) {
		Object childValue = getValue(key);
		if( childValue == null){
			ConfigDescription configDescription = ConfigCollectionManager.getInstance()
			.getConfigDescriptionCollection().lookupByConfigKey(getKey());
			ConfigDescription childCd = configDescription != null ? configDescription.getChild(key) : null;
			childValue = childCd != null ? childCd.getDefaultValue() : null;
		}
		if (childValue instanceof Double) {
			return (Double) childValue;
		}
		return null;
	}

	/**
	 * Returns the value of the child config for the keys specified
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public double getdouble(String key) {
		double returnValue =0; 
		Double value = getDouble(key);
		if( value != null){
			returnValue = value.doubleValue();
		} 
		return returnValue;
	}	
	
	/**
	 * Checks the Config value for environment support patterns
	 * 
	 * @return
	 */
	public boolean hasEnvironmentSupportPattern(){   
	    // "$$" must occur at least twice. String.matches needs the whole value to match, and "."
	    // does not cross line breaks, so a multi-line value does not match.
	    final String ops = ".*\\$\\$.*\\$\\$.*";	    
	    Object value = getValue();
	    if( value != null) {
			String str = value.toString();
			if (str.matches(ops)) {
				return true;
			}
	    }else{
	    	return false;
	    }  	
	    return false;
	}

	/**
	 * Returns true if the Config has the attribute set as EFFECTIVE_CONFIG means its created automatically
	 * @return
	 */
	public boolean isEffectiveConfig() {
		// Only a Boolean attribute counts, so a String "true" gives false.
		Serializable effectiveConfigProperty = getAttribute("EFFECTIVE_CONFIG");
		if (effectiveConfigProperty == null) {
			return false;
		} else if (effectiveConfigProperty instanceof Boolean) {
			Boolean bool = (Boolean) effectiveConfigProperty;
			return  bool.booleanValue();
		}
		return false;
	}
	
	/**
	 * @return array of Strings.
	 */
	public String[] getEnvironmentSupportKeys() {
	    if( hasEnvironmentSupportPattern()){
	        String strValue = getValue().toString(); 
		    return StringUtils.substringsBetween(strValue, "$$", "$$");
	    }
	    return null;
	}
	
	/**
	 * Returns true if the Config id contains the substring '/Users/' this helps
	 * in identifying whether the Config instance is a user Config different
	 * from global Config.
	 * @return boolean
	 */
	public boolean isUserConfig() {
		// The marker needs a slash on both sides and is case-sensitive, so an id ending in
		// "/Users" is not a user config.
		if (id != null && id.contains("/Users/")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the Config id contains the substring '/Groups/' this helps
	 * in identifying whether the Config instance is a group Config different
	 * from global Config.
	 * @return boolean
	 */
	public boolean isGroupConfig() {
		if (id != null && id.contains("/Groups/")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the Config id either contains the substring '/Users/' or
	 * '/Groups/' this helps in identifying whether the Config is a user or group
	 * Config different from global Config.
	 * @return boolean
	 */
	public boolean isUserOrGroupConfig() {
		if (id != null && (id.contains("/Users/") || id.contains("/Groups/"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the Config id is 'GLOBAL', ignoring case.
	 * 
	 * This helps in identifying whether the Config instance was a global Config.
	 * 
	 * @return
	 */
	public boolean isGlobalConfig() {
		// This compares the whole id; it does not look at the flag set by setGlobal.
		if (id != null && id.equalsIgnoreCase("GLOBAL")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the user or group name if the config belongs to user or group. If the config is user or group config and
	 * is multi instanced, then it retrieves the user/group name preceding '!'.
	 * Returns 'null' if the config is not user or group config.
	 */
	public String getUserOrGroupName() {
		String usrOrGrpName = null;
		if( StringUtils.isEmpty(id)){
			return usrOrGrpName;
		}
		if( !isUserConfig() && !isGroupConfig()){
			return usrOrGrpName;
		}
	    // Only the last path segment is used. For example, "root/Users/u1!inst" gives "u1", and
	    // "root/Users/u1" also gives "u1".
	    String[] ids = this.id.split("/");
	    if( ids.length == 0){
	    	return usrOrGrpName;
	    }
	    String id = ids[ids.length - 1];
	    if( id.contains("!")){
		    String[] multiIds = id.split("!");
		    if( multiIds.length < 1){
		    	return usrOrGrpName;
		    }
		    return multiIds[0];
	    }
	    usrOrGrpName = id; 
	    return usrOrGrpName;
	}

	/**
	 * Returns true if the Config id is user or group based and is being used for multi instancing the global config.	
	 */
	public boolean isMultiInstanceUserOrGrpConfig() {
		if (id != null && id.contains("!")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the global instance names of the multiinstanced user/group config.
	 * Returns 'null' if the config is not multiinstanced or its not user/group config.
	 */
	public String getMultiInstanceGlobalInstanceName() {
		if( id == null){
			return null;
		}
		if( !id.contains("!")){
			return null;
		}
		// Exactly one "!" with text after it is required: "a!b" gives "b", while "a!b!c" and "a!"
		// give null, since split drops the trailing empty part. The whole id is split, not only
		// its last segment.
		String[] names = id.split("!");
		if( names.length !=2){
			return null;
		}
		return names[1];
	}

	/**
	 *Gives the string representation of the Config
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		return toString(false);
	}
	
	/**
	 * If printValues is false, then the root is returned, otherwise
	 * recursively builds the tree, with values, that the root is attached to.
	 * 
	 * @param printValues
	 * @return String
	 */
	public String toString(boolean printValues) {
		if (!printValues) {
			return getConfigtoString();
		}
		boolean hasChildren = false;
		// Obfuscated and normal string representations are the same at the
		// String level
		Object value = getValue();
		StringBuilder buff = new StringBuilder();
    	buff.append(key + (( value != null)?":"+value:"") + ((id == null) ? "" : ": Id = " + id));
		List<Config> configs = getChildren();
		int size = configs.size();
		if (!configs.isEmpty()) {
			hasChildren = true;
			buff.append(" {");
		}
		int count = 1;
		for (Config child : configs) {
			String childToString = child.toString(true);
			// For children a, b and c, count runs from 1 to 3 and "|" is written before b and c
			// only, giving "key {a|b|c}". A node with a value prints as "key:value".
			if (count > 1 && (count-1) != size) {
				buff.append("|");
			}
			buff.append(childToString);
			count++;
		}
		if (hasChildren) {
			buff.append("}");
		}
		return buff.toString();
	}

	/**
	 * Returns the root as a string Tries to return the ID of the Config, and if
	 * that is null, the last path of its key.<br/>
	 * 
	 * @see Config#getId()
	 * @see Config#getKey()
	 * 
	 * @return String
	 */
	private String getConfigtoString() {
		String configId = getId();
		if (configId != null) {
			return configId;
		} else {
			if (getKey() != null) {
				return ConfigHelper.getConfigDescriptionLastPath(getKey());
			}
		}
		return "";
	}

}
