package com.aldavio.configuration.designer;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.designer.data.AbstractConfigDataType;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.designer.data.ConfigNodeMetaData;
import com.aldavio.configuration.designer.data.DesignDataPersistence;
import com.aldavio.configuration.designer.data.Field;
import com.aldavio.configuration.designer.data.PersistenceFactory;
import com.aldavio.library.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This is the main controller for the Designer feature. Used by all the
 * clients.
 */

public class DesignController {

	private static DesignController instance;

	private DesignDataPersistence persistence = PersistenceFactory
			.getDataPersistence();

	private List<ConfigNode> defaultConfigNodes; // This is not really
													// reflecting the
													// full set of ConfigNode present.
													// This merely reflects the original set.

	private ConfigNodeMetaData currentConfigMetaData;

	private static final String DEFAULT_CATEGORY = "Misc";

	private boolean isDesignXMLAvailable = false;

	public boolean isDesignXMLAvailable() {
		return isDesignXMLAvailable;
	}

	public void setDesignXMLAvailable(boolean isDesignXMLAvailable) {
		this.isDesignXMLAvailable = isDesignXMLAvailable;
	}

	/**
	 * The instance is created lazily under the class lock, so only one is ever built.
	 */
	public static synchronized DesignController getInstance() {
		if (instance == null) {
			instance = new DesignController();
		}
		return instance;
	}

	/**
	 * This is built once. Without usable XML it holds only the code nodes and the design-XML flag
	 * stays false.
	 */
	public synchronized ConfigNodeMetaData getCurrentConfigMetaData() {
		if (currentConfigMetaData == null) {
			ConfigNodeMetaData xmlNodes = persistence.loadDesignData();
			List<ConfigNode> codeNodes = getConfigDescriptorDesignData();
			currentConfigMetaData = new ConfigNodeMetaData(codeNodes);
			if (xmlNodes != null && xmlNodes.getConfigNodeList() != null
					&& codeNodes != null) {
				setDesignXMLAvailable(true);
				currentConfigMetaData.setConfigNodeList(mergeConfigNode(
						xmlNodes.getConfigNodeList(), codeNodes));
				currentConfigMetaData.setLastModified(xmlNodes
						.getLastModified());
			} 
		}
		return currentConfigMetaData;
	}

	/**
	 * This method merges the ConfigNodes from the config descriptions and the
	 * config nodes from the XML
	 */
	private List<ConfigNode> mergeConfigNode(List<ConfigNode> xmlNodes,
			List<ConfigNode> configNodes) {

		// Using a tree map here, to maintain the order of inserts
		TreeMap<Integer, ConfigNode> mergedNodes = new TreeMap<Integer, ConfigNode>();

		List<ConfigNode> nodesInConfigOnly = new ArrayList<ConfigNode>();

		for (ConfigNode configNode : configNodes) {
			int xmlNodeLoc = -1;
			// Check if the ConfigNode exists in the already existing XMLNodes
			if ((xmlNodeLoc = xmlNodes.indexOf(configNode)) != -1) {
				// Key and alias come from the XML node, so a name set in the designer wins over
				// the code's display name; matching here and below uses the equals method of each
				// type through indexOf.
				ConfigNode xmlNode = xmlNodes.get(xmlNodeLoc);
				ConfigNode newNode = new ConfigNode();
				newNode.setKey(xmlNode.getKey());
				newNode.setAliasName(xmlNode.getAliasName());
				// Match with the xml version
				List<Category> configCategories = configNode.getCategories();
				// All configDescriptor nodes have categories. So no need for
				// null checks
				List<Category> xmlCategories = new ArrayList<Category>();
				// The copy keeps removals from touching the XML node, and an XML node with no
				// categories yields an empty list.
				if (xmlNode.getCategories() != null) {
					xmlCategories.addAll(xmlNode.getCategories());
				}
				TreeMap<Integer, Category> mergedCategories = new TreeMap<Integer, Category>();
				List<Category> catInConfigOnly = new ArrayList<Category>();

				for (Category configCategory : configCategories) {
					int xmlCatLoc = -1;
					// Check if the Category exists in the already existing
					// XMLNodes
					if ((xmlCatLoc = xmlCategories.indexOf(configCategory)) != -1) {
						Category xmlCategory = xmlCategories.get(xmlCatLoc);
						if (xmlCategory.getFieldsList() == null
								|| xmlCategory.getFieldsList().isEmpty()) {
							// This fall into the condition that category is
							// present in XML but the fields list
							// is empty. So copy the information for the fields
							// from the configDesceiptor nodes
							Category newCategory = buildAndAddCategory(
									configCategory, xmlCategories);
							// buildAndAddCategory returns null when no config field is left after
							// skipping those already placed in some XML category.
							if (newCategory != null)
								mergedCategories.put(xmlCatLoc, newCategory);
							continue;
						}
						Category newCategory = new Category();
						newCategory.setAlias(xmlCategory.getAlias());
						newCategory.setTooltip(xmlCategory.getTooltip());
						newCategory.setDescription(xmlCategory.getDescription());

						// Compare the fields 1st with those from code, then
						// with those from XML

						List<Field> configFields = configCategory
								.getFieldsList();
						// This copy lets removeAll run without changing the XML category's own
						// list.
						List<Field> xmlFields = new ArrayList<Field>(
								xmlCategory.getFieldsList());
						TreeMap<Integer, Field> mergedFields = new TreeMap<Integer, Field>();
						// The fields that are present in the config but do not
						// exists in any of the xml categories.
						List<Field> fieldInConfigOnly = new ArrayList<Field>();

						if (configFields != null) {
							for (Field configField : configFields) {
								int xmlFieldLoc = -1;
								// Find the field in the xml nodes
								if ((xmlFieldLoc = xmlFields
										.indexOf(configField)) != -1) {
									// Set the fields
									Field xmlField = xmlFields.get(xmlFieldLoc);
									Field newField = new Field();
									newField.setKey(xmlField.getKey());
									newField.setAlias(xmlField.getAlias());
									newField.setDescription(xmlField.getDescription());
									newField.setTooltip(xmlField.getTooltip());
									// Keying by the field's XML index keeps the designer's field
									// order; for example, XML indexes 2 and 0 come out as 0 then
									// 2.
									mergedFields.put(xmlFieldLoc, newField);
								} else {
									// if the field does not exists in any of
									// the
									// categories
									if (!findField(configField, xmlCategories))
										fieldInConfigOnly
												.add(buildNewField(configField));
								}
							}
							// Now that we've figured out all the common fields.
							// Add the fields that are
							// not present in the code, but are present in the
							// XML.

							// Remove all the fields from the xml list that are
							// present in the config fields list
							xmlFields.removeAll(configFields);
						}
						// Add the additional fields that are present in the XML
						// and not present in the code. We'll assume that the
						// fields that are
						// missing in the XML but present in Code, have already
						// been added at the very top. We will only go thru the
						// xmlFields list that's now thinner after removing the
						// common fields
						for (Field xmlField : xmlFields) {
							// An XML field is kept only while some code category still has it, so
							// fields dropped from code vanish. Its index comes from the original
							// list, which matches the indexes used above because the copy was
							// unchanged until removeAll.
							if (findField(xmlField, configCategories)) {
								int fieldLoc = xmlCategory.getFieldsList()
										.indexOf(xmlField);
								mergedFields.put(fieldLoc,
										buildNewField(xmlField));
							}
						}
						newCategory
								.setFieldsList(new ArrayList<Field>(mergedFields
										.values()));
						// Fields known only to code go after the XML-ordered ones.
						newCategory.getFieldsList().addAll(fieldInConfigOnly);
						mergedCategories.put(xmlCatLoc, newCategory);
					}
					// The category is not present in the xml. But there could
					// be sub nodes which are stored against
					// a different category in the code. So create a new
					// categoriy To get the categoryloc in this case, we'll do
					// a lookup again.
					else {
						Category newCategory = buildAndAddCategory(
								configCategory, xmlCategories);
						if (newCategory != null)
							catInConfigOnly.add(newCategory);
					}
				}

				// What remains are categories found only in the XML, which may have taken fields
				// from other code categories.
				xmlCategories.removeAll(configCategories);
				// Now copy over the categories that are
				// in the XML and not in the config description class
				// if the new category has no fields associated with it, don't
				// copy that over
				for (Category xmlCategory : xmlCategories) {
					List<Field> xmlFields = xmlCategory.getFieldsList();
					if (xmlFields != null && !xmlFields.isEmpty()) {
						List<Field> mergedFields = new ArrayList<Field>();
						for (Field xmlField : xmlFields) {
							if (findField(xmlField, configCategories)) {
								mergedFields.add(buildNewField(xmlField));
							}
						}
						if (!mergedFields.isEmpty()) {
							Category newCategory = new Category();
							newCategory.setAlias(xmlCategory.getAlias());
							newCategory.setDescription(xmlCategory
									.getDescription());
							newCategory.setTooltip(xmlCategory.getTooltip());
							newCategory.setFieldsList(mergedFields);
							// This index matches the one used for matched categories, since
							// xmlCategories was copied from this list in order before removal.
							int categoryLoc = xmlNode.getCategories().indexOf(
									xmlCategory);
							mergedCategories.put(categoryLoc, newCategory);
						}
					}
				}

				// XML-ordered categories come first and code-only categories follow.
				newNode.setCategories(new ArrayList<Category>(mergedCategories
						.values()));
				newNode.getCategories().addAll(catInConfigOnly);
				// insert the entry at the same index from the xml node, if
				// present
				mergedNodes.put(xmlNodeLoc, newNode);
			}
			// We can treat it as a new entry then. No need to compare fields,
			// categories etc
			else {
				// add the entry to the end of the current map to maintain
				// ordering.
				// Only during merge will the nodes be inserted at a location
				// same as that in the XML.
				nodesInConfigOnly.add(copyConfigNode(configNode));
			}
		}

		// Nodes matched in the XML keep their XML order and nodes found only in code are appended.
		ArrayList<ConfigNode> mergedCN = new ArrayList<ConfigNode>(mergedNodes
				.values());
		mergedCN.addAll(nodesInConfigOnly);
		return mergedCN;
	}

	private ConfigNode copyConfigNode(ConfigNode nodeToCopy) {

		ConfigNode newNode = new ConfigNode();
		newNode.setKey(nodeToCopy.getKey());
		newNode.setAliasName(nodeToCopy.getAliasName());

		List<Category> catToCopy = nodeToCopy.getCategories();
		List<Category> newCategories = new ArrayList<Category>();
		for (Category category : catToCopy) {
			// An empty list makes every field count as absent, so each field is copied and the
			// category keeps its own alias, tooltip and description.
			newCategories.add(buildAndAddCategory(category,
					new ArrayList<Category>()));
		}
		newNode.setCategories(newCategories);
		return newNode;
	}

	private Field buildNewField(Field fieldToCopy) {
		Field newField = new Field();
		newField.setKey(fieldToCopy.getKey());
		newField.setAlias(fieldToCopy.getAlias());
		newField.setDescription(fieldToCopy.getDescription());
		newField.setTooltip(fieldToCopy.getTooltip());
		return newField;
	}

	/**
	 * Returns null when the category has no fields or all of its fields already sit in one of
	 * xmlCategories. Display text comes from the matching XML category if there is one, else from
	 * the code.
	 */
	private Category buildAndAddCategory(Category configCategory,
			List<Category> xmlCategories) {
		Category newCategory = null;
		List<Field> configFields = configCategory.getFieldsList();
		List<Field> mergedFields = new ArrayList<Field>();
		if (configFields != null && !configFields.isEmpty()) {
			for (Field configField : configFields) {
				if (!findField(configField, xmlCategories))
					mergedFields.add(buildNewField(configField));
			}
			if (!mergedFields.isEmpty()) {
				int xmlCatLoc = -1;
				newCategory = new Category();
				newCategory.setFieldsList(mergedFields);
				if ((xmlCatLoc = xmlCategories.indexOf(configCategory)) != -1) {
					Category xmlCategory = xmlCategories.get(xmlCatLoc);
					newCategory.setAlias(xmlCategory.getAlias());
					newCategory.setTooltip(xmlCategory.getTooltip());
					newCategory.setDescription(xmlCategory.getDescription());
				} else {
					// This was not present in XML and hence attr is not set
					newCategory.setAlias(configCategory.getAlias());
					newCategory.setTooltip(configCategory.getTooltip());
					newCategory.setDescription(configCategory.getDescription());
				}
			}

		}
		return newCategory;
	}

	// Finds the given field object in any of the  categories
	private boolean findField(Field fieldToFind,
			List<Category> CategoriesToChk) {
		// is the field present in any of the categories
		boolean isPresent = false;
		for (Category category : CategoriesToChk) {
			if (category.getFieldsList() != null
					&& category.getFieldsList().contains(fieldToFind)) {
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}

	public synchronized List<ConfigNode> getConfigDescriptorDesignData() {

		// The result is cached for the life of the instance. If loading fails, the collection
		// stays empty and an empty node list is cached.
		if (defaultConfigNodes != null)
			return defaultConfigNodes;
		List<ConfigNode> configNodes = new LinkedList<ConfigNode>();
		List<ConfigDescription> cdCollection = new LinkedList<ConfigDescription>();
		try {
			cdCollection = ConfigManagerFactory.getInstance()
					.getConfigManager().loadConfigDescriptions();
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "getConfigDescriptorDesignData",
					"Error in loading config descriptions. Reason: " + e.getMessage());
		}

		Iterator<ConfigDescription> cdIt = cdCollection.iterator();
		while (cdIt.hasNext()) {
			ConfigDescription cd = cdIt.next();
			ConfigNode configNode = new ConfigNode();
			configNode.setKey(cd.getKey());
			configNode.setAliasName(cd.getDisplayName());

			// Populate the categories and fields
			List<ConfigDescription> children = cd.getChildren();
			Iterator<ConfigDescription> childIt = children.iterator();
			// Each category name maps to a one-entry map, so the category built from the first
			// child with that name owns the field list that later children append to.
			Map<String, Map<Category, List<Field>>> catNameToCatFieldsMap = new LinkedHashMap<String, Map<Category, List<Field>>>();
			List<Category> categories = new LinkedList<Category>();
			configNode.setCategories(categories);
			while (childIt.hasNext()) {
				ConfigDescription childCd = childIt.next();
				Field field = new Field();
				setConfigData(childCd, field);
				field.setKey(childCd.getKey());
				String childCategory = childCd.getCategory();
				// A blank category falls back to DEFAULT_CATEGORY, the same alias setConfigData
				// gives, so the map key and the alias agree.
				if (StringUtils.nullOrEmpty(childCategory))
					childCategory = DEFAULT_CATEGORY;
				if (catNameToCatFieldsMap.containsKey(childCategory)) {
					Map<Category, List<Field>> map = catNameToCatFieldsMap
							.get(childCategory);
					List<Field> fields = map.values().iterator().next();
					fields.add(field);
				} else {
					Category category = new Category();
					setConfigData(childCd, category);
					List<Field> fields = new LinkedList<Field>();
					fields.add(field);
					category.setFieldsList(fields);

					Map<Category, List<Field>> catMap = new LinkedHashMap<Category, List<Field>>();
					catMap.put(category, fields);
					catNameToCatFieldsMap.put(childCategory, catMap);
				}

			}
			Set<Map.Entry<String, Map<Category, List<Field>>>> entrySet = catNameToCatFieldsMap
					.entrySet();
			for (Map.Entry<String, Map<Category, List<Field>>> entry : entrySet) {
				// The LinkedHashMap keeps categories in the order their names were first seen
				// among the children.
				categories.add(entry.getValue().entrySet().iterator().next()
						.getKey());
			}

			configNodes.add(configNode);
		}
		defaultConfigNodes = configNodes;
		return defaultConfigNodes;
	}

	/**
	 * Only Category and Field are filled in; any other type is left unchanged.
	 */
	private void setConfigData(ConfigDescription cd,
			AbstractConfigDataType configDataType) {
		if (configDataType instanceof Category) {
			String category = cd.getCategory();
			if (StringUtils.nullOrEmpty(category))
				category = DEFAULT_CATEGORY;
			configDataType.setAlias(category);
			configDataType.setDescription(cd.getCategoryDescription(category));
			configDataType.setTooltip(cd.getCategoryToolTip(category));
		} else if (configDataType instanceof Field) {
			configDataType.setAlias(cd.getDisplayName());
			configDataType.setDescription(cd.getDescription());
			configDataType.setTooltip(cd.getToolTip());
		}
	}

	public synchronized void setCurrentConfigMetaData(
			ConfigNodeMetaData configNodes) {
		// The argument must not be null, since the timestamp is written to it right away.
		this.currentConfigMetaData = configNodes;

		// set the new last modified time
		currentConfigMetaData.setLastModified(new StringBuilder("Applied at : ")
				.append(DateFormat.getDateTimeInstance().format(
						Calendar.getInstance().getTime())).toString());

	}

	public synchronized boolean exportData(String parameter) {
		// This assumes metadata was already loaded or set, and it overwrites the last-modified
		// text with the export time.
		currentConfigMetaData.setLastModified(DateFormat.getDateTimeInstance()
				.format(new Date()));
		return persistence.exportDesignData(parameter, currentConfigMetaData);
	}

	public synchronized void importData(String fileName) throws Exception {
		ConfigNodeMetaData xmlNodes = persistence.importDesignData(fileName);
		// Now that we have read in the pre-existing ConfigNodeMetaData in the
		// XML format,
		// and now load the current config description info and update the
		// metaData again.

		List<ConfigNode> codeNodes = getConfigDescriptorDesignData();
		// The list is reset to the code nodes first, so a file with no nodes leaves metadata that
		// reflects code only. The design-XML flag is not changed here.
		if(currentConfigMetaData == null)
			currentConfigMetaData = new ConfigNodeMetaData();
		currentConfigMetaData.setConfigNodeList(codeNodes);
		if (xmlNodes != null && xmlNodes.getConfigNodeList() != null
				&& codeNodes != null) {
			currentConfigMetaData.setConfigNodeList(mergeConfigNode(xmlNodes
					.getConfigNodeList(), codeNodes));
			currentConfigMetaData.setLastModified(xmlNodes.getLastModified());
		} 
	}

	/**
	 * Nodes exist only for top-level descriptions, whose children became fields, so a child looks
	 * up its parent's key.
	 */
	public ConfigNode getConfigNode(ConfigDescription configDescription) {
		ConfigNode configNode = null;
		ConfigDescription parentCd = configDescription.getParent();
		if (parentCd == null) // current Cd is the parent itself
			configNode = getConfigNode(configDescription.getKey());
		// current node is the lowermost leaf
		else
			configNode = getConfigNode(parentCd.getKey());
		return configNode;
	}

	/**
	 * @param configDescriptionKey
	 * @return return null if no ConfigNode is found for the given key
	 */
	public ConfigNode getConfigNode(String configDescriptionKey) {
		List<ConfigNode> configNodes = new ArrayList<ConfigNode>();
		// With USE_DESIGNER_FEATURE on, which is the default, lookups use the merged metadata;
		// otherwise they use the code-only nodes.
		if (PropertyFile.getInstance().getBoolean(
				"USE_DESIGNER_FEATURE", true)) {
			configNodes = this.getCurrentConfigMetaData().getConfigNodeList();
		} else {
			configNodes = getConfigDescriptorDesignData();
		}

		// A linear search that returns the first node whose key matches.
		for (ConfigNode configNode : configNodes) {
			if (configNode.getKey().equals(configDescriptionKey)) {
				return configNode;
			}
		}
		return null;
	}

	public String getDefaultCategoryName() {
		return DEFAULT_CATEGORY;
	}

}
