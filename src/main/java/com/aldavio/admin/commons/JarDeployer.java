package com.aldavio.admin.commons;

import com.indigo.utils.Base64;
import com.indigo.utils.Log;
import com.indigo.utils.Util;
import com.indigo.utils.ant.AntCall;
import com.indigo.utils.properties.EncryptedPasswordsLoader;
import com.aldavio.configuration.util.LaunchProperties;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Class: JarDeployer
 * Description: This class enacapsulates all the logic for updating JAR files, as part of deploying Java files.
 */
public class JarDeployer {

    // Directories:
    private static final String ROOT_DIR = System.getProperty( "jboss.root.dir" );
    private static final String EXTERNAL_DIR = ROOT_DIR + File.separator + 
                                               "lib" + File.separator + 
                                               "external.war";
    // Filenames:
    private static final String ALDAVIO_JAR_FILENAME = "aldavio.jar";

    // Misc:
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat( "MMdd_HHmmss" );

    // Fields
    private String jarFileName = ALDAVIO_JAR_FILENAME;
    private HashMap sourceMap = new HashMap();
    private ArrayList sourceList = new ArrayList();
    private String fixPassword = null;
    private String fixIP = "";
    private String timestamp;
    private String tempDirPath;
    private String deployOutput;

    public JarDeployer() {
        reset();
    }

    public void reset() {
        sourceMap.clear();
        sourceList.clear();
        synchronized( TIMESTAMP_FORMAT ) {
            timestamp = TIMESTAMP_FORMAT.format( new Date() );
        }
        tempDirPath = System.getProperty( "java.io.tmpdir" ) + File.separator + timestamp + File.separator;
    }

    /**
     * Add all entries in the given map to the map of source files known locally.
     * Keys - the upload path of the source file.
     * Values - the (byte[] data) contents of the source file.
     */
    public void addSourceFiles( Map sourceMap ) {
        if( sourceMap == null ) {
            return;
        }

        this.sourceMap.putAll( sourceMap ) ;
    }

    public String getDeployOutput() {
        return this.deployOutput;
    }

    public void setFixIP( String ip ) {
        this.fixIP = ip;
    }

    public void setFixPassword( String password ) {
        this.fixPassword = password;
    }

    public void setJarFileName( String fileName ) {
        this.jarFileName = fileName;
    }

    public boolean deploy() {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter( sw );

        try {
            return deployJavaFiles( pw );
        }
        catch( Throwable t ) {
            Log.error( getClass().getName(), "deploy", t );
            pw.println( "Error: Unable to deploy Java files." );
            t.printStackTrace( pw );
            return false;
        }
        finally {
            pw.flush();
            pw.close();
            this.deployOutput = sw.toString();
        }
    }

    /**
     * Creates the given Java source files in the local filesystem, compiles them,
     * and updates the JAR file on the local filesystem with the resulting class
     * files from the compilation processing. And if a fix password is set, copies the updated
     * JAR file over to the remote fix box.
     */
    private boolean deployJavaFiles( PrintWriter writer ) throws Throwable {

        // Back up the existing .JAR file:
        if( ! backupJarFile( writer ) ) {
            return false;
        }

        // Create the source files:
        if( ! createSourceFiles( writer ) ) {
            return false;
        }

        // Compile the local .java files:
        if( ! compileFiles( writer ) ) {
            return false;
        }

        // Update the existing .JAR file:
        if( ! jarFiles( writer ) ) {
            return false;
        }

        // Sign the updated .JAR file:
        if( ! signJarFile( writer ) ) {
            return false;
        }

        // Move the local updated .JAR file:
        if( ! copyJarFile( writer ) ) {
            return false;
        }

        if (fixPassword != null) {
        	if(!remoteCopyJarFile( writer )) {
        		return false;
        	}
        }
        
        return true;
    }

    /**
     * First, create a copy of the aldavio.jar file before modification.
     */
    private boolean backupJarFile( PrintWriter writer ) {

        // Create the properties passed to the ANT task:
        final Properties props = new Properties();
        props.put( "external.war",  EXTERNAL_DIR );
        props.put( "jar.file",  jarFileName );
        props.put( "basedir",  ROOT_DIR );

        // Intialize remaining Ant task properties, and task name:
        final String buildFilePath = ROOT_DIR + File.separator + "bin" + File.separator + "scripts" + File.separator + "liveUpdate.xml";
        if( AntCall.runTask( writer, "backup-jar-file", props, buildFilePath ) ) {
            return true;
        }
        else {
            writer.println( "Error running Ant task: backup-jar-file" );
            return false;
        }
    }

    private boolean createSourceFiles( PrintWriter writer ) throws IOException {

        final Iterator entryIter = sourceMap.entrySet().iterator();
        while( entryIter.hasNext() ) {

            // Extract the information of the current source file:
            final Map.Entry entry = (Map.Entry) entryIter.next();
            final String uploadPath = (String) entry.getKey();
            final byte[] sourceData = (byte[]) entry.getValue();
            final String className = new File( uploadPath ).getName();
            final String packageName = getPackageName( sourceData );
            final String packagePath = packageName.replace( '.', File.separatorChar );
            final String classPath = packagePath + File.separator + className;
            final String outputPath = tempDirPath + classPath;
            File outputDir = new File( outputPath ).getParentFile();

            Log.info( getClass().getName(), "createSourceFiles", "Output directory: " + outputDir );

            // Ensure the directory structure exists for writing the current Java file:
            if( ! outputDir.isDirectory() && ! outputDir.mkdirs() ) {
                writer.print( "<p>Error creating directory: " + outputDir + "</p>" );
                return false;
            }

            final String log = "Creating source file: " + classPath + " (" + sourceData.length + " bytes)";
            writer.print( "<p>" + log + "</p>" );
            Log.info( getClass().getName(), "createSourceFiles", log );

            Util.writeToFile( outputPath, sourceData );
            sourceList.add( classPath );
        }

        return true;
    }

    /**
     * Compile the local .java source files, and store the resulting class files
     * in the local filesystem.
     */
    private boolean compileFiles( PrintWriter writer ) {

        final String sourceFiles = listSourceFiles();
        writer.print( "<p>Source files: " + sourceFiles + "</p>" );

        // Create the properties passed to the ANT task:
        final Properties props = new Properties();
        props.put( "src.dir",  tempDirPath );
        props.put( "src.files",  sourceFiles );
        props.put( "external.war", EXTERNAL_DIR );
        props.put( "basedir",  ROOT_DIR );

        // Intialize remaining Ant task properties, and task name:
        final String buildFilePath = ROOT_DIR + File.separator + "bin" + File.separator + "scripts" + File.separator + "liveUpdate.xml";
        if( AntCall.runTask( writer, "compile-file", props, buildFilePath ) ) {
            return true;
        }
        else {
            writer.println( "Error running Ant task: compile-file" );
            return false;
        }
    }

    /**
     * Update the existing .JAR file (the default filename is ALDAVIO_JAR_FILENAME)
     */
    private boolean jarFiles( PrintWriter writer ) {

        // Create the properties passed to the ANT task:
        final Properties props = new Properties();
        props.put( "aldavio.dir",  ROOT_DIR );
        props.put( "src.file",  EXTERNAL_DIR + File.separator + jarFileName );
        props.put( "src.dir",  tempDirPath );
        props.put( "dest.file",  tempDirPath + File.separator + jarFileName  );
        props.put( "change.history.file",  EXTERNAL_DIR + File.separator + "change_history.jar" );
        props.put( "basedir",  ROOT_DIR );

        // Intialize remaining Ant task properties, and task name:
        final String buildFilePath = ROOT_DIR + File.separator + "bin" + File.separator + "scripts" + File.separator + "liveUpdate.xml";
        if( AntCall.runTask( writer, "jar-file", props, buildFilePath ) ) {
            return true;
        }
        else {
            writer.println( "Error running Ant take: jar-file" );
            return false;
        }
    }

    /**
     * Sign the updated .JAR file.
     */
    private boolean signJarFile( PrintWriter writer ) {

        // Create the properties passed to the ANT task:

        final Properties props = new Properties();

        EncryptedPasswordsLoader encryptedPasswords = EncryptedPasswordsLoader.getInstance();

        String key_alias_value = LaunchProperties.getInstance().getPropertyValue( "key_alias" );
        String key_password_value =  Base64.decodeString( encryptedPasswords.getPassword( "key_password" ) );
        String keystore_password_value = Base64.decodeString( encryptedPasswords.getPassword( "keystore_password" ) );

        props.put( "key_alias", key_alias_value );
        props.put( "key_password", key_password_value );
        props.put( "keystore", ROOT_DIR + File.separator + "bin" + File.separator + "jboss" + File.separator + "server" + File.separator
                + "default" + File.separator + "conf" + File.separator + "jceKeystore" );

        props.put( "keystore_password", keystore_password_value );
        props.put( "external.war", tempDirPath );
        props.put( "jar.file", jarFileName );
        props.put( "basedir",  ROOT_DIR );

        // Intialize remaining Ant task properties, and task name:
        final String buildFilePath = ROOT_DIR + File.separator + "bin" + File.separator + "scripts" + File.separator + "liveUpdate.xml";
        if( AntCall.runTask( writer, "sign-jar", props, buildFilePath ) ) {
            return true;
        }
        else {
            writer.println( "Error running Ant task: sign-jar" );
            return false;
        }
    }

    /**
     * Copy the updated .JAR file from the temp directory into the external.war directory.
     */
    private boolean copyJarFile( PrintWriter writer ) {

        // Create the properties passed to the ANT task:
        final Properties props = new Properties();
        props.put( "file", tempDirPath + jarFileName );
        props.put( "to.file", EXTERNAL_DIR + File.separator + jarFileName );
        props.put( "basedir",  ROOT_DIR );

        // Intialize remaining Ant task properties, and task name:
        final String buildFilePath = ROOT_DIR + File.separator + "bin" + File.separator + "scripts" + File.separator + "liveUpdate.xml";
        if( AntCall.runTask( writer, "copy-file", props, buildFilePath ) ) {
            return true;
        }
        else {
            writer.println( "Error running Ant task: copy-jar" );
            return false;
        }
    }

    /**
     * Copy the updated .JAR file from the local filesystem to the remote fix box.
     */
    private boolean remoteCopyJarFile( PrintWriter writer ) {

        // Create the properties passed to the ANT task:
        final Properties props = new Properties();
        props.put( "external.war", EXTERNAL_DIR );
        props.put( "aldavio.jar", jarFileName );
        props.put( "fix.box.ip", fixIP );
        props.put( "root.password", fixPassword );
        props.put( "name.suffix", "." + timestamp );
        props.put( "basedir",  ROOT_DIR );

        // Intialize remaining Ant task properties, and task name:
        final String buildFilePath = ROOT_DIR + File.separator + "bin" + File.separator + "scripts" + File.separator + "liveUpdate.xml";
        if( AntCall.runTask( writer, "scp-jar-to-fix-box", props, buildFilePath ) ) {
            return true;
        }
        else {
            writer.println( "Error running Ant task: scp-jar-to-fix-box" );
            return false;
        }
    }

    // Private Methods:
    private String listSourceFiles() {
        final StringBuffer sb = new StringBuffer();

        // Handle the first entry:
        final ListIterator fileNameIter = sourceList.listIterator();
        if( fileNameIter.hasNext() ) {
            sb.append( (String) fileNameIter.next() );
        }

        // Handle all subsequent entries (prepending a comma):
        while( fileNameIter.hasNext() ) {
            String fileName = (String) fileNameIter.next();
            sb.append( "," ).append( fileName );
        }

        return sb.toString();
    }
    
    public static String getPackageName(byte[] fileData) {
        
        String fileString = new String(fileData);
        
        final String patternPre  = "^\\s*package\\s+";
        final String patternName = "[\\w.]+";
        final String patternPost = "\\s*;$";
        Pattern pattern = Pattern.compile(patternPre+patternName+patternPost, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(fileString);
        
        // Locate the "package XYZ;" text here:
        if( matcher.find() ) {

            // Extract the ABC.XYZ portion from the input text:
            String group = matcher.group();
            String packageName = group.replaceFirst( patternPre, "" )
                                      .replaceFirst( patternPost, "" ); 
            
            return packageName;
        }
        else {
            return null;
        }
    }
    
    public static String getClassName( String filePath ) {
        final String fileName = new File( filePath ).getName();
        final int dotIndex = fileName.indexOf( '.' );
        return fileName.substring( 0, dotIndex );
    }
    
}
