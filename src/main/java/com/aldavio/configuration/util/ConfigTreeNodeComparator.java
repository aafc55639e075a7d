/*
 * Orders ConfigNode objects by alias name. A missing alias, or an object that is not a ConfigNode,
 * sorts before any named node, and any null argument compares as equal.
 */
package com.aldavio.configuration.util;

import com.aldavio.configuration.designer.data.ConfigNode;

import java.util.Comparator;

public class ConfigTreeNodeComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2) {
		if(o1 !=null && o2 != null){
			String key0 = getKey(o1);
			String key1 = getKey(o2);
			return key0 == null ? (key1 == null ? 0 : -1) : (key1 == null ? 1 : key0.compareTo(key1));
		}
		return 0;
	}

	private String getKey(Object object) {
		if(object instanceof ConfigNode) {
			ConfigNode cd = (ConfigNode)object;
			return cd.getAliasName();
		}
		return null;
	}

}
