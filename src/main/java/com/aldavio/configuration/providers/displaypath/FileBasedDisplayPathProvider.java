/*
 * Loads key-to-display-path pairs from a classpath text file once, when the lazily created
 * singleton is built, and answers lookups from that map. A missing file or a read failure leaves
 * an empty or partly filled map, and lookups of absent keys return null.
 */
package com.aldavio.configuration.providers.displaypath;

import com.indigo.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileBasedDisplayPathProvider implements IDisplayPathProvider {
	
	/**
	 * Created lazily in getInstance under a class-level lock.
	 */
	private static IDisplayPathProvider provider = null;
	
	/**
	 * Replaced by the parsed map during construction.
	 */
	private Map<String, String> keyToDisplayPath = new HashMap<String, String>();
	
	/**
	 * An absolute classpath resource path, resolved through this class.
	 */
	public final static String FILE_PATH = "/configdescriptor/resources/displaypaths.properties";

	private FileBasedDisplayPathProvider() {
		init();
	}
	
	private void init(){
		keyToDisplayPath = populateDisplayPathMap();
	}
	
	public static synchronized IDisplayPathProvider getInstance() {
		if(provider == null)
			provider = new FileBasedDisplayPathProvider();
		return provider;
	}
	
	/**
	 * Parses one entry per line and keeps file order; for a duplicate key the later line wins.
	 * Backslashes become slashes in both parts, so "\Users = Users\Admin" stores "/Users" mapped
	 * to "Users/Admin".
	 */
	private Map<String, String> populateDisplayPathMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		BufferedReader reader  = null;
		InputStream stream  = null;
		try{
			stream = getClass().getResourceAsStream(FILE_PATH);
			if(stream == null) {
				Log.debug(getClass().getName(), "populateDisplayPathMap", "Displaypath Property file is not found at: " + FILE_PATH);
				return map;				
			}
			reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;

			// A read error ends the loop, keeping the entries read so far.
			while(true){
				try{
					line = reader.readLine();
				}
				catch(Exception e){ // stop reading on a read error
					break;
				}
				if(line == null){
					break;
				}
				// The "#" check is made on the untrimmed line, so an indented "#" line is parsed
				// as an entry.
				if(line.trim().equals("") || line.startsWith("#"))
					continue;
				String[] lineRray = line.split("="); 
				// The line must split into exactly two parts: "a=b=c" gives three and "a=" gives
				// one, since split drops trailing empty strings, so both are skipped.
				if(lineRray.length != 2){
					Log.debug(this.getClass().getName(),"populateDisplayPathMap","Invalid Entry Found : " + line);
					continue;	
				}
				String key = lineRray[0].trim().replace("\\", "/");
				String value = lineRray[1].trim().replace("\\", "/");
				if(key.isEmpty() || value.isEmpty()){
					Log.debug(this.getClass().getName(),"populateDisplayPathMap","Invalid Entry Found : " + line);	
					continue;	
				}				
				map.put(key,value);
			}				
		}
		catch(Exception e){
			Log.error(this.getClass().getName(),"populateDisplayPathMap","Exception while reading the file: " + FILE_PATH + " is: " + e.getMessage());			
		} 
		finally {
			if(reader != null){
				try{reader.close();} catch (IOException e) {}
			}						
		}
		
		Log.notice(this.getClass().getName(),"populateDisplayPathMap","DisplayPaths defined: " + map);
		return map;
	}
	
	/**
	 * Returns the internal map itself.
	 */
	public Map<String, String> getDisplayPathMap(){
		return keyToDisplayPath;
	}
	
	@Override
	public String getDisplayPath(String key) {
		return keyToDisplayPath.get(key);
	}
	
	/**
	 * Prints the loaded map, for checking the file's contents.
	 */
	public static void main(String args[]){
		FileBasedDisplayPathProvider provider = (FileBasedDisplayPathProvider)FileBasedDisplayPathProvider.getInstance();		
		System.out.println(provider.getDisplayPathMap());
	}	

}
