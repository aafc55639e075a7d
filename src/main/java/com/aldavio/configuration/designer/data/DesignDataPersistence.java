/*
 * Contract for loading bundled design data and for exporting or importing it by file name.
 */
package com.aldavio.configuration.designer.data;

public interface DesignDataPersistence { 
    ConfigNodeMetaData loadDesignData();
    boolean exportDesignData(String fileName, ConfigNodeMetaData contentToSave);
    ConfigNodeMetaData importDesignData(String fileName)  throws Exception;    
}
