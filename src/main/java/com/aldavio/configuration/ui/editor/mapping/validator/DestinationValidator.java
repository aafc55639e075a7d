/*
 * Checks the rows of a mapping grid held in a Config value. Each row's destination must exist
 * among the ids loaded from /Destination and appear only once, and its mapping type must be one
 * the shared provider offers. Alternate-mapping rows also need an alt tag and a non-empty child
 * grid with filled key columns. Failing rows get an error label through setError, and the problems
 * are gathered by kind into sets. These become a text whose first line starts with "ERROR : ". An
 * empty string means every row passed; null comes back only for a null config or value.
 */
package com.aldavio.configuration.ui.editor.mapping.validator;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IPropertyValidator;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.gui.MappingValueProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DestinationValidator implements IPropertyValidator {


	private static String invalidDestinationError = "Invalid destination";
	private static String duplicateDestinationError = "Duplicate row"; 
    private static String invalidMappingError = "Invalid Mapping Type";
    private static String invalidAltTag = "Invalid AltTag";
	
	/**
	 * Shared by all validator instances; its getValue list is read on every validate call to check
	 * mapping types.
	 */
	static MappingValueProvider mappingsProvider = new MappingValueProvider();
	
	@Override
	public String validate(Config config) {

		if(config==null){
    		return null;
    	}
    	
		
		// When the load fails this list is empty rather than null, so every non-null destination
		// then fails the containment check below.
		List<String> existingDestinationsInDB = getDestinationsFromDB();
		List<String> availableMappings = mappingsProvider.getValue();
		StringBuilder sb=new StringBuilder();
		MappingData mappingData =(MappingData)config.getValue();
		if(mappingData==null){
    		return null;
    	}
		List<GridData.Row> rows=mappingData.getGridData().getRows();

		// One set per kind of problem, so a fixed text like "Destination cannot be empty" is
		// reported once however many rows hit it.
		Set<String> inValidDestinationSet=new HashSet<String>();
		Set<String> destinationSetWithOutDuplicate=new HashSet<String>();
		Set<String> duplicateDestinationSet=new HashSet<String>();
		Set<String> invalidMappingSet=new HashSet<String>();
		Set<String> invalidAltTagSet=new HashSet<String>();
		Set<String> invalidAlternateMappingSet=new HashSet<String>();
		
		for (GridData.Row row : rows) {
			String destination=(String)row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.From_Column.getValue());
			String mappingType=(String)row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue());
			String altTagValue=(String) row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column3.getValue());
			
			// The destination checks are exclusive: a row flagged invalid is never added to the
			// seen set, so it cannot also count as a duplicate. For rows A, A, X with only A
			// configured, the second A is a duplicate and X is invalid.
			if(destination==null){
				row.setError(invalidDestinationError);
				inValidDestinationSet.add("Destination cannot be empty");
			}else if(existingDestinationsInDB!=null && !existingDestinationsInDB.contains(destination)){
				row.setError(invalidDestinationError);
				inValidDestinationSet.add(destination);
			}else if(!destinationSetWithOutDuplicate.add(destination)){
				row.setError(duplicateDestinationError);
				duplicateDestinationSet.add(destination);				
			}
			
			// A null mapping type is accepted here; only a non-null value missing from the
			// provider's list is rejected.
			if(mappingType!=null && !availableMappings.contains(mappingType)){
				row.setError(invalidMappingError);
				invalidMappingSet.add("Mapping Type should be either Direct Mapping / Alternate Mapping.");
			}
			if(StringUtils.isNullOrEmpty(mappingType) && !StringUtils.isNullOrEmpty(altTagValue)){
				row.setError(invalidAltTag);
				invalidAltTagSet.add("MappingType should be  AlternateMapping , when altTag is not empty.");
			}


			if(CustomMappingConsatnts.MAPPING_TYPES.ALTERNATE_MAPPING.getValue().equals(mappingType)){
				// The second test catches an alt tag made only of spaces.
				if(StringUtils.isNullOrEmpty(altTagValue) || StringUtils.isNullOrEmpty(altTagValue.trim())){
					row.setError(invalidAltTag);
					invalidAltTagSet.add("AltTag is mandatory , When mappingType is AlternateMapping.");
				}

				// The child grid is looked up in the parent grid's child map by this row's
				// destination value.
				MappingData childMappingData= mappingData.getGridData().getChildMap().get(destination);
				if(childMappingData==null){
					invalidAlternateMappingSet.add("Alternate Mapping Data cannot be empty.");
					row.setError("Alternate Mapping Data cannot be empty");
				}else if(childMappingData.getGridData().getAllRows().isEmpty()){
					invalidAlternateMappingSet.add("Alternate Mapping Data cannot be empty");
					row.setError("Alternate Mapping Data cannot be empty");
				}else{
					// Every child row with an empty key column adds the same message, so the set
					// keeps one copy.
					for (GridData.Row row1 : childMappingData.getGridData().getAllRows()) {
						String childKeyColumnValue=(String)row1.getColumnValue(row1.getKeyColumn());
						if(StringUtils.isNullOrEmpty(childKeyColumnValue)){
							invalidAlternateMappingSet.add("Source Value cannot be empty for Alternate mapping.");
							row.setError("Source Value cannot be empty for Alternate mapping");
						}
					}
					
				}
				
			}

		}

		
		String invalidDestinationMessage=getMessage(inValidDestinationSet);
		String duplicateDestinationMessage=getMessage(duplicateDestinationSet);
		String invalidMappingMessage=getMessage(invalidMappingSet);
		String invalidAltTagMessage=getMessage(invalidAltTagSet);
		String invalidAlternateMappingMessage=getMessage(invalidAlternateMappingSet);

		// The two destination sets only decide which fixed headline is written, and the
		// destination names in them never reach the output. The other three sets are written out
		// as their own message text.
		if(duplicateDestinationMessage!=null){
			
			if(invalidDestinationMessage!=null){
				writeToBuffer("Data Not Saved!  Duplicate and invalid destinations exist.  Please correct or delete the highlighted rows.",sb);
			}else{
				writeToBuffer("Data Not Saved!  Duplicate rows exist.  Please resolve the highlighted errors.",sb);
			}									
		}else{
			if(invalidDestinationMessage!=null){
				writeToBuffer("Data Not Saved!  Invalid destinations are configured.  Please resolve the highlighted errors .",sb);
			} 
		}
		if(invalidMappingMessage!=null){
			writeToBuffer(invalidMappingMessage,sb);
		}
		if(invalidAltTagMessage!=null){
			writeToBuffer(invalidAltTagMessage,sb);
		}
		if(invalidAlternateMappingMessage!=null){
			writeToBuffer(invalidAlternateMappingMessage,sb);
		}

		return sb.toString();
	}


	/**
	 * Joins the strings with commas and puts each new one in front, so iteration order a, b, c
	 * yields "c,b,a", and HashSet order is not fixed. Returns null for a null or empty collection,
	 * which the caller reads as "no problem of this kind".
	 */
	private String getMessage(Collection collection) {

		String message=null;
		if(collection!=null && collection.size()>0){
			Iterator<String> inValidIterator=collection.iterator();
			while(inValidIterator.hasNext()){
				String invalid=inValidIterator.next();
				if(message==null){
					message=invalid;
				}else{
					message=invalid+","+message;		
				}
			}
		}
		return message;
	}

	// Collects the ids of all configured destinations; returns an empty list when they cannot be fetched
	private List<String> getDestinationsFromDB(){
	
		List<String> destinations=new ArrayList<String>();
		Collection<Config> configs;
		try {
			configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Destination");
			for (Config config : configs) {
				destinations.add(config.getId());
			}
		} catch (Exception e) {
			// The failure is logged and swallowed, so the caller gets whatever ids were added
			// before it.
			Log.error("DestinationValidator", "getDestinationsFromDB", "Error fetching destinations : "+e.getMessage(), e);
		}
		
		return destinations;
	}

	// append a line to the buffer, prefixing the first one with "ERROR : "
		private void writeToBuffer(String str,StringBuilder sb){
			// Only the first line gets the prefix, because the length is zero only before anything
			// is appended; each line ends with a newline.
			if(sb.length()==0){
				sb.append("ERROR : ");
			}
			sb.append(str);
			sb.append("\n");
		}
}
