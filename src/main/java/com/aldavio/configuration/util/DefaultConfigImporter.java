/*
 * Imports configs of one ConfigDescription type from a comma-separated file. The process first
 * checks that the session user may create configs, then rejects unknown headers. It builds a
 * RecordFormatter from the given headers, or else from the description's children. It reads every
 * row as a map and turns each well-formed row into a Config with one child per column. Rows that
 * pass are collected in file order, and every failure message is gathered alongside them into a
 * ConfigImportResult. The static formatter and child-config helpers are also usable on their own.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.CheckBoxListAllConfigBean;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.format.CheckBoxListAllConfigFormatter;
import com.aldavio.configuration.format.ConfigFormatter;
import com.aldavio.library.format.BooleanFormatter;
import com.aldavio.library.format.DoubleFormatter;
import com.aldavio.library.format.FieldFormatter;
import com.aldavio.library.format.Formatter;
import com.aldavio.library.format.IntegerFormatter;
import com.aldavio.library.format.ListFormatter;
import com.aldavio.library.format.LongFormatter;
import com.aldavio.library.format.PropertyFormatter;
import com.aldavio.library.format.RecordFormatter;
import com.aldavio.library.format.StringFormatter;
import com.aldavio.library.io.IOUtil;
import com.aldavio.library.util.StringUtils;
import com.aldavio.library.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class DefaultConfigImporter implements IConfigImporter {
    
    /**
     * Path of the file that IOUtil.readFile reads; fixed at construction.
     */
    private String filePath;
    
    /**
     * Optional column names supplied by the caller. When non-null, they fix both the column order
     * and the formatters, and the file is then read without a header row.
     */
    private Set<String> headers;

    /**
     * Used only when headers is null, to tell the reader whether the file's first line is a
     * header.
     */
    private boolean fileContainsHeader;

    /**
     * Column name that carries the config Id in both headers and row maps. It is never treated as
     * a child config.
     */
    private static final String CONFIG_ID_STRING = "Id";

    public DefaultConfigImporter(String filePath, Set<String> headers, boolean fileContainsHeader) {
        super();
        this.filePath = filePath;
        this.headers = headers;
        this.fileContainsHeader = fileContainsHeader;
    } 

    @Override
    public ConfigImportResult importConfigs(ConfigDescription configDesc) throws Exception {
        // Check Permissions
        String user = ConfigManagerStartup.getInstance().getSessionUser();
        Set<Permissions.PERMISSION> permissions = configDesc.getPermissions(user, true);
        // Either ALL_ACCESS or CREATE is enough to import.
        boolean hasImportPermission = permissions.contains(Permissions.PERMISSION.ALL_ACCESS) || permissions.contains(Permissions.PERMISSION.CREATE);
        if (!hasImportPermission) {
            String message = "Logged in user : " +  user + ", has no permissions to import a config";
            throw new Exception(message);
        }
            
        // Validate Import
        validateImport(filePath, configDesc, headers);
       
        // Import Configs
        Set<Config> configs = new LinkedHashSet<Config>();
        // Failure messages are kept in insertion order, and identical messages are kept only once.
        Set<String> failedConfigs = new LinkedHashSet<String>();
        
        // Get Formatter for the rows.
        RecordFormatter recordFormatter = getRecordFormatter(configDesc, headers);
        // For example, with headers {Id, Name}, false is passed to readFile whatever
        // fileContainsHeader says.
        boolean containsHeaderRow = headers != null ? false : fileContainsHeader;        
        Collection<?> rowObjects = IOUtil.readFile(filePath, recordFormatter, containsHeaderRow);
        
        int rowCount = 0;
        // Rows that are not maps are skipped and not counted.
        for(Object rowObject : rowObjects) {
            if(rowObject instanceof Map<?, ?>) {
                Map<?, ?> mapRow = (Map<?, ?>)rowObject;
                // rowCount counts only map rows, starting at 1, and is the line number quoted in
                // every failure message.
                rowCount++;
                // A row must have one entry per child plus the Id. For example, a description with
                // 3 children needs 4 entries; otherwise the whole row is recorded as failed.
                if (mapRow.size() == configDesc.getChildCount() + 1 ) { 
                    Config config = new Config();
                    config.setKey(configDesc.getKey());
                    boolean isValidConfig = true;
                    for (Map.Entry<?, ?> entry : mapRow.entrySet()) {
                        String key = (String)entry.getKey();
                        Object value =  entry.getValue();
                        if (key.equals(CONFIG_ID_STRING)) {
                            String id = (String)value;
                            try { 
                                // On failure, validateConfigID has already recorded its messages.
                                // Skipping setId leaves the config without an Id, so the row is
                                // dropped at the end, though its other columns are still parsed.
                                validateConfigID(id, configDesc, failedConfigs, rowCount, mapRow);
                            } catch (Exception e) {
                                // Log the Exception and move on to the next column.
                                Log.logException(5, e);
                                continue;
                            }
                            config.setId(id);
                            continue;
                        } 
                        
                        //Process the other attributes
                        try {
                            // A null result means the column names no child of the description;
                            // such a column is skipped without error.
                            Config childConfig = getChildConfig(key, configDesc, value, rowCount);
                            if(childConfig != null)
                                config.addChild(childConfig);
                        } catch (Exception e) {
                            // The first invalid value ends processing of this row, and its message
                            // is recorded.
                            failedConfigs.add(e.getMessage());
                            isValidConfig = false;
                            break;
                        }
                    }
                    
                    // A row is kept only if it received an Id and every value passed validation.
                    if(StringUtils.notNullOrEmpty(config.getId()) && isValidConfig)
                        configs.add(config);                        
               } else {
                   Log.debug(ConfigHelper.class.getName(), "importConfig", filePath + " File columns doesn't match the given configdescription " + ConfigNodeUtil.getDisplayName(configDesc));
                   // Records the row's raw values, e.g. "Line: 3: [a, b]".
                   failedConfigs.add("Line: " + rowCount + ": " + mapRow.values().toString());
               }
          }    
        }
              
        
        // Successful configs and failure messages are returned together; rows that failed do not
        // throw.
        return new ConfigImportResult(configs, failedConfigs);
    }
    
    /**
     * Every given header other than Id must name a child of configDesc, and all bad headers are reported in one
     * exception. A null or empty header set passes.
     */
    private  void validateImport(String filePath, ConfigDescription configDesc, Set<String> headers) throws Exception {
        //validate if the headers are valid.
        if(!CollectionUtils.isEmpty(headers)) {
            // All unknown headers are gathered so that a single exception lists them together.
            List<String> invalidHeader = new ArrayList<String>();
            for(String header : headers) {
                // The Id header is always allowed.
                if(header.equals(CONFIG_ID_STRING))
                    continue;
                ConfigDescription cd = configDesc.getChild(header);
                if(cd == null)
                    invalidHeader.add(header);
            }
            if(!invalidHeader.isEmpty()) {
                throw new Exception("Invalid headers provided in " + filePath + ", Invalid headers : " + invalidHeader);
                }
            }
    }

    /** Gets the formatter for the rows with the given headers. Fields that have no formatter are left out. */
    public static RecordFormatter getRecordFormatter(ConfigDescription configDesc, Set<String> headers, boolean addIdFormatter) {
        
        // A LinkedList keeps the formatters in column order, which must match the file's field
        // order.
        List<FieldFormatter> formatters = new LinkedList<FieldFormatter>();
        StringBuffer headerRow = new StringBuffer();
        if (headers != null) {
            // Get Header row.
            for (String header : headers) {
                // A comma is added before every header except the first, e.g. {Id, Name, Type}
                // gives "Id,Name,Type".
                if(StringUtils.notNullOrEmpty(headerRow.toString()))
                    headerRow.append(",");
                headerRow.append(header);
            }    
            
            // Get formatters for the rows.
            for(String header : headers) {   
                if(header.equals(CONFIG_ID_STRING)){
                    // The Id column always uses a required String formatter (type 1).
                    formatters.add(getFieldFormatter(CONFIG_ID_STRING, String.class, 1));
                    continue;
                }
                // When reached from importConfigs, validateImport has already rejected header
                // names that are not children.
                ConfigDescription childDesc = configDesc.getChild(header);
                FieldFormatter fieldFormatter = getFieldFormatter(childDesc);
                if(fieldFormatter == null) {
                    // A header whose type has no formatter is left out, so the record then has
                    // fewer fields than the header row.
                    continue;
                }
                formatters.add(fieldFormatter);
            }
        } else {
            // Get row Formatters.
            if(addIdFormatter)
                formatters.add(getFieldFormatter(CONFIG_ID_STRING, String.class, 1));
            
            int childCount = configDesc.getChildCount();  
            for(int index = 0; index < childCount; index++) {
                ConfigDescription childDesc = configDesc.getChild(index);
                FieldFormatter fieldFormatter = getFieldFormatter(childDesc);
                if(fieldFormatter != null)
                    formatters.add(fieldFormatter);
            }
        }
        
        // Fields are separated by commas and records by newlines.
        RecordFormatter recordFormatter = new RecordFormatter(formatters.toArray(new FieldFormatter[formatters.size()]), ",", "\n");
        // The header row is set only when headers were given; the child-based layout has none.
        if(StringUtils.notNullOrEmpty(headerRow.toString())) {
            recordFormatter.setHeaderRow(headerRow.toString());
        }
        return recordFormatter;
    }
    
    public static RecordFormatter getRecordFormatter(ConfigDescription configDesc, Set<String> headers) {
        // This variant always puts an Id formatter first.
        return getRecordFormatter(configDesc, headers, true);
    }
              
    @SuppressWarnings({ "deprecation", "rawtypes" })
    public static FieldFormatter getFieldFormatter(ConfigDescription configDesc) {
        String fieldName = configDesc.getKey();
        Class fieldType = configDesc.getType();

        // 1 = required, 2 = not required
        int type = configDesc.isRequired() ? 1 : 2;
        // A custom formatter property selects the overload that passes it on; the table flag is
        // passed either way.
        Object customFormatter = configDesc.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CUSTOM_FORMATTER.getKey());
        Object isTableCD = configDesc.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.IS_TABLE_CONFIG_DESCRIPTION.getKey());
        if(customFormatter != null) {
            return getFieldFormatter(fieldName, fieldType, type, customFormatter, isTableCD, configDesc);            
        } else {
            return getFieldFormatter(fieldName, fieldType, type, isTableCD, configDesc);
        }
            
    }
    
    @SuppressWarnings({ "deprecation", "rawtypes" })
    private static FieldFormatter getFieldFormatter(String fieldName, Class fieldType, int type, Object customFormatterProperty, Object isTableCD, ConfigDescription configDesc){
        
        // A null formatter yields a null FieldFormatter, which callers skip.
        Formatter formatter = getFormatter(fieldType, customFormatterProperty, isTableCD, configDesc);
        
        if(formatter == null)
            return null;
                        
        // The field is bound to a map property of the given name and type, with the required or
        // optional flag.
        PropertyFormatter propertyFormatter = new PropertyFormatter(new Util.MapProperty(fieldName, fieldType), type, formatter);
        return new FieldFormatter(fieldName, propertyFormatter);
    }
    
    @SuppressWarnings("rawtypes")
    private static FieldFormatter getFieldFormatter(String fieldName, Class fieldType, int type) {
        // These overloads fill in null for each missing argument and end in the full six-argument
        // version.
        return getFieldFormatter(fieldName, fieldType, type, null);
    }    
    
    @SuppressWarnings("rawtypes")
    private static FieldFormatter getFieldFormatter(String fieldName, Class fieldType, int type, ConfigDescription configDesc){
        return getFieldFormatter(fieldName, fieldType, type, null, configDesc);
    }
    
    @SuppressWarnings("rawtypes")
    private static FieldFormatter getFieldFormatter(String fieldName, Class fieldType, int type, Object isTableCD, ConfigDescription configDesc){
        return getFieldFormatter(fieldName, fieldType, type, null, isTableCD, configDesc);
    }
    
    @SuppressWarnings({ "rawtypes" })
    public  static Formatter getFormatter(Class fieldType, Object customFormatterProperty, Object isTableCD, ConfigDescription configDesc) {
        
        // The checks run in order, so built-in types win over a custom formatter. For example, a
        // String field with a custom formatter still gets StringFormatter.DEFAULT.
        if(fieldType == null)
            return null;
        if(fieldType == String.class) {
            return StringFormatter.DEFAULT;
        } else if((fieldType == Integer.class) || (fieldType == Integer.TYPE)) {
            return new IntegerFormatter();
        } else if((fieldType == Double.class) || (fieldType == Double.TYPE)) {
            return new DoubleFormatter();
        } else if((fieldType == Boolean.class)|| (fieldType == Boolean.TYPE)) {
            return BooleanFormatter.DEFAULT;
        } else if((fieldType == Long.class)|| (fieldType == Long.TYPE)) {
            return new LongFormatter();
        } else if(List.class.isAssignableFrom(fieldType)) {
            // Any List type, including subclasses, is formatted as a list of strings.
            return new ListFormatter(new StringFormatter());
        }else if(fieldType == CheckBoxListAllConfigBean.class) {
            return new CheckBoxListAllConfigFormatter();
        } else if(customFormatterProperty != null && customFormatterProperty instanceof Class<?>) {
            Class customFormatter = (Class)customFormatterProperty;
            Formatter formatter = null;
            try {
                // The custom class is created through its no-argument constructor. If that fails,
                // it is logged and null is returned, so the field is dropped.
                formatter = (Formatter)customFormatter.newInstance();
            }catch(Exception e) {
                Log.notice("DefaultConfigImporter", "getFormatter", "Unable to get the formatter"  + e);
            }
            return formatter;
        } else if (fieldType == Config.class && isTableCD != null && isTableCD instanceof Boolean && (Boolean) isTableCD) {
            return new ConfigFormatter(configDesc);
        } 
        // Any other type has no formatter.
        return null;
    }
    
    @SuppressWarnings("rawtypes")
    private static Formatter getFormatter(Class fieldType) {
        return getFormatter(fieldType, null, null, null);
    }
    

    /** Adds to the failed config list and throws if the ID is missing or names a read only config. */
    private void validateConfigID(String id, ConfigDescription configDesc, Set<String> failedConfigs, int rowCount, Map mapRow) throws Exception {
        // Validate mandatory
        Set<String> errors = new HashSet<String>();
        
        // Validate if the config is already found
        if(StringUtils.notNullOrEmpty(id)) {
                // The existing config is looked up by the description's key and the Id. Only an
                // existing read-only config is rejected; a new Id or a writable existing config
                // passes.
                Config existingConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(new ConfigPath(configDesc.getKey(), id));
                if(existingConfig != null && existingConfig.isReadOnly()) {
                    errors.add("Line: " + rowCount + " : Read only config cannot be imported, Config : " + id);
                }
        } else {
            Log.debug(ConfigHelper.class.getName(), "importConfig", "No Id available for the config, ignoring the row");
            // A null or empty Id is reported and the row ignored.
            errors.add("Line : " + rowCount  + ", No Config Id available for the config");
        }
        if(!errors.isEmpty()) {
            failedConfigs.addAll(errors);
            // The exception tells the caller to skip setting the Id; the messages are already
            // recorded in failedConfigs.
            throw new Exception("Failed Validating Config ID");
        }
    }
   
    /** Builds the child config for the given value; throws if the value is not one of the allowed values. */
    public static Config getChildConfig(String key, ConfigDescription configDesc, Object value, int rowCount) throws Exception  {
        String EMPTY_STRING = "";
        
        Config childConfig = new Config();
        childConfig.setKey(key);
        // A key that is not a child of the description gives null before any validation.
        ConfigDescription childCd = configDesc.getChild(key);
        // Ignore if childCd is null
        if(childCd == null)
            return null;
        String[] possibleValuesArray = childCd.getPossibleValues();
        // When possible values exist, they take precedence and the value provider is never
        // consulted.
        if(StringUtils.notNullOrEmpty(possibleValuesArray)) {
            List<String> possibleValues = Arrays.asList(possibleValuesArray);
            if(!possibleValues.isEmpty()) {
                // A null value is returned without any check. A String child is set to "" only if
                // "" is allowed, a List child gets an empty list, and any other type is left
                // unset.
                if(value == null) {
                    if(childCd.getType().equals(String.class)) {
                        if(possibleValues.contains(EMPTY_STRING)) {
                            childConfig.setValue(EMPTY_STRING);
                        }
                    } else if(childCd.getType().equals(List.class)) {
                        childConfig.setValue(new ArrayList<Object>());
                    } 
                    return childConfig;
                }
                if(!childCd.isEditableValues()) {
                    // If values are not editable, the value must be listed. For example, with
                    // possible values [A, B], the value C throws and reports both lists.
                    if(!possibleValues.contains(value)) {
                        String message = "Line : " + rowCount + ", Header : " + childConfig.getKey() + ", invalid value retrieved : " + value + ", expected values : " + possibleValues;
                        Log.error("ConfigHelper", "importConfig", message);
                        throw new Exception(message);
                    }
                }
                childConfig.setValue(value);
                return childConfig;
            }
        } 
    
        ValueProvider valueProvider = childCd.getValueProvider();
        if(valueProvider != null){
            // The provider's list is fetched on each call.
            List<?> providedValues = valueProvider.getValue();
            if(!providedValues.isEmpty()) {
                if(value == null) {
                    if(childCd.getType().equals(String.class)) {
                        if(providedValues.contains(EMPTY_STRING)) {
                            childConfig.setValue(EMPTY_STRING);
                        }
                    } else if(childCd.getType().equals(List.class)) {
                        childConfig.setValue(new ArrayList<Object>());
                    } 
                    return childConfig;
                }
                if(!childCd.isEditableValues()) {
                    if(value instanceof List) {
                        List actualValues = (List)value;
                        // Each list element must be among the provided values. For example, [A, C]
                        // against [A, B] leaves [C] and throws.
                        Collection errorValues = CollectionUtils.subtract(actualValues, providedValues);
                        if(!errorValues.isEmpty()) {
                            String message = "Line : " + rowCount +", Header : " + childConfig.getKey() + ", Invalid values retrieved : " + errorValues + ", expected values : "+ providedValues;
                            Log.error("ConfigHelper", "importConfig", message);
                            throw new Exception(message);
                        }
                    } else if(!providedValues.contains(value)) {
                        String message = "Line : " + rowCount + ", Header : " + childConfig.getKey() + ", invalid value retrieved : " + value + ", expected values : "+ providedValues;
                        Log.error("ConfigHelper", "importConfig", message);
                        throw new Exception(message);
                    }
                }
                childConfig.setValue(value);
                return childConfig;
            }
        }
        // With no allowed-value restriction, a null List value becomes an empty list, and any
        // other value, null included, is stored as given.
        if(childCd.getType().equals(List.class) && value == null) {
            childConfig.setValue(new ArrayList<Object>());
            return childConfig;
        }
        childConfig.setValue(value);
        return childConfig;
    }
    
}
