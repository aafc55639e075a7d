/*
 * Suggests a timestamped export file name and lets the user pick where to save it through a Swing
 * save dialog that filters for .csv files. The result of getExportedFileName can be passed as the
 * suggestion to chooseExportCSVFile; the two methods share no state.
 */
package com.aldavio.configuration.util;

import java.awt.Component;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/*
 * class contains utility methods to export configurations to CSV files
 */
public class ExportImportUtilities {
	
	public static String getExportedFileName(){
        StringBuffer suggestedExportFileName = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        // The month is written as the locale's short month text and the time stops at minutes, so
        // two exports in the same minute get the same suggested name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMMdd_HHmm");
        suggestedExportFileName.append("exportedtableconfig_"+format.format(calendar.getTime()));
        return suggestedExportFileName.toString();
	}
	
	public static File chooseExportCSVFile(String suggestedFileName, Component parent) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(new File(suggestedFileName));
        // Directories are accepted so the user can still navigate folders, and the extension match
        // ignores case.
        fileChooser.addChoosableFileFilter( new FileFilter() {
            public boolean accept(File file) {
                return file.getName().toLowerCase().endsWith(".csv") || file.isDirectory(); 
            }
           
            public String getDescription() {
                return "XML file (*.csv)";
            }           
        });
        int approval = fileChooser.showSaveDialog(parent);
        if (approval == JFileChooser.APPROVE_OPTION) {
            File exportFile = fileChooser.getSelectedFile();
            String name = exportFile.getName();
            // A chosen name without a .csv ending in any case gets ".csv" appended in the same
            // parent directory, e.g. "report" becomes "report.csv" while "data.CSV" is kept as is.
            if ( !name.toLowerCase().endsWith( ".csv" ) ) {
                name = name + ".csv";
                exportFile = new File( exportFile.getParent(), name );
            }
            return exportFile;
        }
        else {
            // Null means the dialog was not approved, for example cancelled, so callers must check
            // for it.
            return null; 
        }
    }
}
