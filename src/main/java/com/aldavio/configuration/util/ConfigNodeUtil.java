/*
 * Resolves the display name, description or tooltip text for a config description. It prefers the
 * designer's ConfigNode entry and falls back to the description's own values when the designer has
 * no node for it. For a top-level description (one with no parent), only the display name is read
 * from the node, as its alias or key. A child description is matched by key against the fields
 * inside the node's categories. A category-level lookup matches categories by alias. Each lookup
 * returns null when nothing matches.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.StringUtils;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants.CONFIGNODE_PROPERTIES;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.designer.data.Field;

import java.util.Iterator;
import java.util.List;

public class ConfigNodeUtil {

    public static String getDisplayName(ConfigDescription configDescription) {
        return getConfigNodeProperty(configDescription, CONFIGNODE_PROPERTIES.DISPLAY_NAME);

    }

    public static ConfigDescription getConfigDescription(ConfigNode configNode) {

        // The node's key is looked up in the global config description collection, and the result
        // is cast to ConfigDescription.
        return (ConfigDescription) ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByKey(configNode.getKey());
    }

    public static String getConfigNodeProperty(ConfigDescription configDescription,
            CONFIGNODE_PROPERTIES configNodeProperty) {

        ConfigNode configNode = DesignController.getInstance().getConfigNode(configDescription);
        // Without a designer node, the answer comes straight from the description.
        if (configNode == null && configDescription != null) {

            /** when there is no entry in designer file for a config description, return the properties of config description */
            switch (configNodeProperty) {
            case DISPLAY_NAME:
                return configDescription.getDisplayName();

            case DESCRIPTION:
                return configDescription.getDescription();

            case TOOLTIP:
                // An empty or null tooltip falls back to the description text, so a tooltip is
                // shown whenever a description exists.
                if (!StringUtils.isNullOrEmpty(configDescription.getToolTip()))
                    return configDescription.getToolTip();
                else
                    return configDescription.getDescription();
            }
        }
        // From here a designer node is in hand. A description without a parent is top-level and
        // answers only DISPLAY_NAME; any other property reaches the final return null.
        if (configDescription.getParent() == null) {

            switch (configNodeProperty) {
            case DISPLAY_NAME:
                // The alias wins when set; otherwise the node key is shown.
                return (configNode.getAliasName() != null ? configNode.getAliasName() : configNode.getKey());
            }
        } else {

            // Every category and field is scanned in order, and the first field whose key equals
            // the description's key decides the result.
            List<Category> categories = configNode.getCategories();
            for (Iterator<Category> iterator = categories.iterator(); iterator.hasNext();) {
                Category category = iterator.next();

                List<Field> fieldsList = category.getFieldsList();
                for (Iterator<Field> iterator2 = fieldsList.iterator(); iterator2.hasNext();) {
                    Field field = iterator2.next();
                    if (field.getKey().equals(configDescription.getKey())) {
                        switch (configNodeProperty) {
                        case DISPLAY_NAME:
                            return (field.getAlias() != null ? field.getAlias() : field.getKey());
                        case DESCRIPTION:
                            return field.getDescription();
                        case TOOLTIP:
                            if (!StringUtils.isNullOrEmpty(field.getTooltip()))
                                return field.getTooltip();
                            else
                                return field.getDescription();

                        }
                    }
                }
            }// for loop
        }// else
        // Reached when no field matched or the requested property is not handled for this case.
        return null;
    }

    public static String getConfigNodeCategoryProperty(ConfigDescription configDescription, String cdCategory,
            CONFIGNODE_PROPERTIES configNodeProperty) {
        ConfigNode configNode = DesignController.getInstance().getConfigNode(configDescription);
        // Unlike getConfigNodeProperty, this lookup has no fallback to the description itself when
        // the designer has no node.
        if (configNode == null)
            return null;
        List<Category> categories = configNode.getCategories();

        for (Iterator<Category> iterator = categories.iterator(); iterator.hasNext();) {
            Category category = iterator.next();

            // Categories are matched by alias, so a category whose alias is null can never match
            // cdCategory.
            if (category.getAlias() != null && category.getAlias().equals(cdCategory)) {
                switch (configNodeProperty) {
                case DISPLAY_NAME:
                    return (category.getAlias() != null ? category.getAlias() : category.getAlias());
                case DESCRIPTION:
                    return category.getDescription();
                case TOOLTIP:
                    // Same fallback as for fields: an empty tooltip yields the category
                    // description.
                    if (!StringUtils.isNullOrEmpty(category.getTooltip()))
                        return category.getTooltip();
                    else
                        return category.getDescription();

                }
            }// if
        }// for

        return null;
    }
}
