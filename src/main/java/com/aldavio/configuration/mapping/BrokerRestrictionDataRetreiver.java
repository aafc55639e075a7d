/*
 * Reads the broker restriction mapping instance as a map from destination to a list of values,
 * loaded through MappingDataRetriever. getAddlComplianceCodes returns the value list for one
 * destination. getDestination goes the other way, returning every destination whose first value
 * equals a given value. main prints sample lookups against a database.
 */
package com.aldavio.configuration.mapping;

import configdescriptor.BrokerRestrictionMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class BrokerRestrictionDataRetreiver {


	/**
	 * Never returns null: a missing or empty map, an unknown destination or an empty list all give
	 * an immutable empty list.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> getAddlComplianceCodes(String mappingInstance, String destination) throws Exception{
		Map<Object, List<Object>> keyValuePairs = MappingDataRetriever.getKeyValuePairs(BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY, mappingInstance);
		if (MapUtils.isEmpty(keyValuePairs)) { //Should not be possible
			return Collections.emptyList();
		}

		// The destination is used as the map key directly, so the match is exact.
		List<Object> addlComplianceCodes = keyValuePairs.get(destination);
		if(CollectionUtils.isNotEmpty(addlComplianceCodes)){
			return addlComplianceCodes;
		}
		return Collections.emptyList();
	}


	/**
	 * Only each entry's first value is compared: with {"d1":["v1","v2"], "d2":["v3"]}, "v1" gives
	 * ["d1"] but "v2" gives [].
	 */
	public static List<String> getDestination(String mappingInstance, Object value) throws Exception{
		List<String> keyList = new ArrayList<String>();

		Map<Object, List<Object>> keyValuePairs = MappingDataRetriever.getKeyValuePairs(BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY, mappingInstance);

		if (keyValuePairs == null) { //Should not be possible
			return keyList;
		}

		Iterator<Entry<Object, List<Object>>> iterator = keyValuePairs.entrySet().iterator() ;
		while(iterator.hasNext()) {
			Entry<Object, List<Object>> entry = iterator.next();
			// Keys are cast to String, so the mapping is expected to use string keys.
			String key = (String) entry.getKey();
			Object entryValue = null;

			if (entry.getValue() != null && !entry.getValue().isEmpty()) {
				entryValue = entry.getValue().get(0);
			}

			// A null value matches entries with no values or a null first value.
			if(value == null) {
				if(entryValue == null) {
					keyList.add(key);
				}
			}
			else if (value.equals(entryValue)) {
				keyList.add(key);
			}

		}
		return keyList;
	}

		/**
		 * A List argument is compared with equals against each entry's first value, so it matches
		 * only an entry whose first value is an equal list.
		 */
		public static void main(String[] args) {
			try {

				System.setProperty("DB_URL", "jdbc:oracle:thin:@localhost:1521:PTS");
				System.setProperty("DB_User", args[0]);
				System.setProperty("DB_Password", args[1]);

				String mappingInstance = "test1";
				String destination = "simulator";


				System.out.println("Getting value for key1 from Mapping Instance TEST1...should return [val1,val2]");
				System.out.println("RESULT : " + getAddlComplianceCodes(mappingInstance, destination));

				List<String> valueList = new ArrayList<String>();
				valueList.add("val1");
				valueList.add("val2");
				System.out.println("Getting keys for value "+ valueList+ " from Mapping Instance TEST1...should return Destination1");
				System.out.println("RESULT : "+getDestination("TEST1", valueList));



				valueList.add("val3");
				System.out.println("Getting keys for value val3 from Mapping Instance TEST2...should return Destination2");
				List<String> valueList1 = new ArrayList<String>();
				valueList1.add("val3");
				System.out.println("RESULT : "+ getDestination("TEST2", valueList1));


				List<String> valueList2 = new ArrayList<String>();
				valueList2.add("val4");
				System.out.println("Getting keys for value val3 from Mapping Instance TEST2...should return all destinations (destination1,destination2,simulator)");
				System.out.println("RESULT : "+ getDestination("TEST3", valueList2));

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

}
