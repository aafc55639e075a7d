/*
 * Stores design data as XML files and hands all XML mapping to XMLConversion. Bundled data is read
 * once from the classpath and cached, while export and import work on a file path the caller
 * names. The three operations report failure differently: load logs it and returns null, export
 * logs it and returns false, and import rethrows it.
 */
package com.aldavio.configuration.designer.data;

import com.indigo.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FilePersistence implements DesignDataPersistence {
    
    private static final String CLASS_NAME = FilePersistence.class.getName();
    public static final String XML_TO_IMPORT = "configDesigner.xml";
    /**
     * Filled by the first successful load and kept null after a failed load, so the next call
     * tries again.
     */
    private ConfigNodeMetaData loadedMetaData = null;


    /**
     * Synchronized so that concurrent first calls parse the resource only once and all later calls
     * get the same instance.
     */
    @Override
    public synchronized ConfigNodeMetaData loadDesignData() {
        if(loadedMetaData == null) {
            ClassLoader classLoader = getClass().getClassLoader();
            // A missing resource gives a null stream, and the method then returns null without
            // logging.
            InputStream inputStream = classLoader.getResourceAsStream("configDesigner.xml");
            if(inputStream != null) {
                try { 
                    loadedMetaData = XMLConversion.toConfigNodes(inputStream);
                } catch (Exception e) { 
                    Log.error(CLASS_NAME, "loadDesignData", "Error converting xml string to ConfigNodeList", e);
                } finally {
                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {                            
                        }
                    }                    
                }
            }        
        }    
       return loadedMetaData;
    }
    

    @Override
    public boolean exportDesignData(String fileName, ConfigNodeMetaData configNodesList) {
        String persistString = null;
        boolean isExportSuccess = false;
        // Opening the writer creates or truncates the file before conversion runs, so a failed
        // conversion leaves an empty file and the method returns false.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File (fileName), StandardCharsets.UTF_8))) { 
            persistString = XMLConversion.toXMLString(configNodesList);
            writer.write(persistString);            
            isExportSuccess = true;
            Log.notice(CLASS_NAME, "exportDesignData","Configuration exported to " + fileName);
        } catch(IOException e) {
            Log.error(CLASS_NAME, "exportDesignData","Error exporting data.",e);
        } catch(Exception e) {
            Log.error(CLASS_NAME, "exportDesignData","Error converting list of config nodes to a xml string.",e);
        }
        return isExportSuccess;
    }

    @Override
    public ConfigNodeMetaData importDesignData(String fileName) throws Exception {
        FileInputStream inputStream = null;
        ConfigNodeMetaData data = null;
        try {
            inputStream = new FileInputStream(new File (fileName));
            data = XMLConversion.toConfigNodes(inputStream);
        } catch(Exception e) {
            // Every failure, including a missing file, is rethrown wrapped in a new Exception
            // whose cause is the original.
            throw new Exception(e);
        } finally {
            // The stream is null only when opening the file failed; a close error here propagates
            // as an IOException.
            if(inputStream != null) {
               inputStream.close();
            }
        }
        return data;
    }

}
