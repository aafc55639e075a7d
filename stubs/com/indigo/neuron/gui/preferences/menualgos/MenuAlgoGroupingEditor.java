/* Stand-in for the host trading client's menu-algorithm grouping editor,
 * com.indigo.neuron.gui.preferences.menualgos.MenuAlgoGroupingEditor. The project only names the class
 * (ConfigConstants.EditorProperties.MENU_ALGORITHM_EDITOR); no descriptor here opens it. */
package com.indigo.neuron.gui.preferences.menualgos;

public class MenuAlgoGroupingEditor {
}
