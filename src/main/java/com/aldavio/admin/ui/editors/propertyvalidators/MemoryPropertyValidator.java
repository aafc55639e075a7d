/*
 * Checks a memory-size property value against the host's physical memory and returns null when it
 * is accepted or a message when it is not. The physical memory size is fetched once from the
 * remote memory service and kept in a field for later calls. "NONE" is accepted only for the two
 * metaspace keys. Any other value must be digits followed by M or G; it is multiplied by the
 * matching MemoryUtils unit and must come out below the physical memory size.
 */
package com.aldavio.admin.ui.editors.propertyvalidators;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.IPropertyValidator;
import com.aldavio.configuration.remote.commons.RemoteServiceFactory;
import com.aldavio.configuration.remote.services.IRemoteMemoryService;
import com.aldavio.library.util.MemoryUtils;

import java.util.regex.Pattern;

public class MemoryPropertyValidator implements IPropertyValidator {

	private static final long serialVersionUID = 1L;
	String value = null;
	long physicalMemorySize;

	public String validate(Config config){
		try{
			// The size stays 0 if the remote call throws or returns null, so the lookup is tried
			// again on the next call. While it is 0, every well-formed value fails the check at
			// the end, because even "0M" gives 0 >= 0.
			if(physicalMemorySize == 0){
				IRemoteMemoryService memoryService = (IRemoteMemoryService)RemoteServiceFactory.getInstance().getRemoteService();
				Object obj = memoryService.getTotalPhysicalMemory();
				if(obj != null){
					physicalMemorySize =(Long)obj;
				}
			}
		}catch(Exception e){
			Log.error(getClass().getName(),"","Exception in accessing the remote object "+e.getMessage());

		}

		Log.info(MemoryPropertyValidator.class.getName(), "validate", "physicalMemory Size is "+physicalMemorySize);
		value = (String) config.getValue();
		
		
		// This runs before the null check, and equalsIgnoreCase with a null argument returns
		// false, so a null value falls through to the blank message. Example: "none" for
		// basketserver.maxMetaspaceMemory returns null.
		if("NONE".equalsIgnoreCase(value)){
			if("client.maxMetaspaceMemory".equalsIgnoreCase(config.getKey()) || "basketserver.maxMetaspaceMemory".equalsIgnoreCase(config.getKey())){
				return null;
			}
			
			return "Except Metaspace values, NA is not allowed for other memory values.";
		}
		
		
		if(value==null){
			return "Value Can't be blank";
		}
		
		// The match is case-sensitive and covers the whole string: "512M" and "4G" pass, while
		// "512m", "1.5G" and "512" are rejected.
		Pattern pattern = Pattern.compile("\\d+[MG]$");
		if(!pattern.matcher(value).matches())
			return "Please enter values in correct format . " +
			       "Any number of digits with out any decimals are allowed .\n ";

		long memory = 0;
		try{	
			if(value!=null && value.endsWith("M")){
				value = value.substring(0,value.length()-1);
				// multiplyExact throws ArithmeticException on overflow, and Long.parseLong throws
				// NumberFormatException when the digits exceed the long range. Both are caught
				// below and reported with the same over-limit message as a value that is too
				// large.
				memory = Math.multiplyExact(Long.parseLong(value), MemoryUtils.MemoryUnit.MB.getValue());
			}else if(value!=null && value.endsWith("G")){
				value = value.substring(0,value.length()-1);
				memory = Math.multiplyExact(Long.parseLong(value), MemoryUtils.MemoryUnit.GB.getValue());
			}
		}catch(NumberFormatException | ArithmeticException nfe){
			Log.error(MemoryPropertyValidator.class.getName(), "validate", "Invalid input for Memory "+nfe.getMessage());
			return "Cannot set memory settings that exceeds/equals the total memory of the box , ie.," + ((float)physicalMemorySize/MemoryUtils.MemoryUnit.GB.getValue()) + " GB";
		}

		// Equality is rejected as well, so a value exactly equal to physical memory is refused.
		if(memory >= physicalMemorySize){
			return "Cannot set memory settings that exceeds/equals the total memory of the box , ie.," + ((float)physicalMemorySize/MemoryUtils.MemoryUnit.GB.getValue()) + " GB";
		}
		
		return null;

	}



}
