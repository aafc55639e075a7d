/*
 * Holds fixed UI text for the mapping editors: HTML headers and a footer describing the import
 * file format, column tooltips, load-button tooltips, column key names and the two mapping-type
 * labels. The header and footer strings are HTML so Swing components render them with bold and
 * heading styles.
 */
package com.aldavio.configuration.ui.editor.mapping.data;

public class CustomMappingConsatnts {
  
  public static final String RESTRICTION_MAPPING_HEADER = "<html><b><h3>Additional Destination to OMS Compliance Code Mapping. "
      +"<BR>Used for Broker Restriction/Direction Filtering</h3></b></html>";
  
  public static final String BROKER_CODE_MAPPING_HEADER = "<html><b><h3>Destination to Source Broker Code Mapping </h3></b></html>";
  
  public static final String ALTERNATE_MAPPING_MAPPING_HEADER = "<html><b><h3>Alternate Code Mapping </h3></b></html>";
  
  /**
   * Describes the import format: one comma-separated line per entry, with the first value as the
   * key. Lines sharing a key are merged into one row, and the remaining values load as a list or
   * as a single string depending on the mapping.
   */
  public static final String RESTRICTION_MAPPING_FOOTER = "<html><body style='width: 320px'/><b>Input File Format</b>"
      +" \n<BR>              AES,CS"
      +"\n<BR>              GSCO,GOLDMAN,GOLD<BR> All values with same key will be loaded into a single mapping row."
      +" \n<BR> First element in a line is the key, rest of the line is imported as a list for multiple valued mappings,and as a string for single valued mappings."
      +"\n<BR></html>";
  
  
  //Broker Code mapping
  public static final String destinationToolTip =  "Northwind Destination Name";
  
  public static final String addlcomplianceCodeToolTip =  "External Compliance System Broker Codes";
  
  public static final String brokerCode =  "External System Broker Code";
  
  public static final String mappingType =  "Choose Direct Mapping to set a sepcific broker code or Alternate Mapping if additional logic should be applied based on the broker fills.";
  
  public static final String AltTag =  "Source FIX tag that should be used for Alternate Mapping";
  
  public static final String sourceValueToolTip =  "Value from Alternate FIX Tag";
  
  public static final String targetValueToolTip =  "External System Broker Code";
  
  /**
   * Not final, so any code can change it at run time.
   */
  public static int LINE_LIMIT = 100;
  
  public static String LOAD_BUTTION_TOOL_TIP = "Loads the data seperated by the Delimter ";
  
  public static String FILE_CHOOSER_BUTTION_TOOL_TIP = "File Browser";
  
  
  /**
   * Each constant's value is identical to its name, so name() and getValue() return the same text.
   */
  public enum COLUMN_KEYS {
    From_Column("From_Column"),
    To_Column1("To_Column1"),
    To_Column2("To_Column2"),
    To_Column3("To_Column3");
    
    private String value;

    private COLUMN_KEYS(String value) {
      this.value = value;
    }
    
    public String getValue() {
      return value;
    }

  }
  
  /**
   * getValue gives the label shown to the user, e.g. DIRECT_MAPPING yields "Direct Mapping".
   */
  public enum MAPPING_TYPES {
    DIRECT_MAPPING("Direct Mapping"),
    ALTERNATE_MAPPING("Alternate Mapping");
    
    private String value;
    
    private MAPPING_TYPES(String value) {
      this.value = value;
    }
    
    public String getValue() {
      return value;
    }
  }

}
