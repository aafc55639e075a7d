/*
 * Builds the servlet URLs and the comma-separated archive list the configuration applet is served
 * with, and reads required session settings from the property file. getAppletClasspath fills one
 * AldavioClassPathInfo in two passes: first from the jars on the config class path system
 * property, keeping hotfix jars and jars that hold configdescriptor classes, then from the
 * CONFIG_APPLET_ARCHIVES property. Each jar is sorted into a bucket by its path, and the buckets
 * are joined hotfix, client, external, internal, followed by the default jars passed in. The URL
 * getters all start from the web URL returned by ConfigManagerProcess.
 */
package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ConfigAppletProcessUtil {

  /**
   * Substrings searched anywhere in a configured jar path to choose its bucket; client is tested
   * first, so a path containing both client and internal lands in the client bucket.
   */
  private static final String APPLET_CLIENT_ARCHIVE   = "client";
  private static final String APPLET_EXTERNAL_ARCHIVE = "external";
  private static final String APPLET_INTERNAL_ARCHIVE = "internal";


  public static final String getAppletBaseUrl() {
      return ConfigManagerProcess.getWebURL();
  }


  /**
   * The path is appended as is, so a base web URL that already ends with a slash yields a double
   * slash; the result always ends with a slash.
   */
  public static final String getAppletOperationServletUrl() {
    return new StringBuilder(getAppletBaseUrl()).append("/aldavio/config/configmanager_operation/")
        .toString();
  }

  /**
   * AppletInvocationHandler subclasses for the shared object collection post their wire methods to
   * this URL.
   */
  public static final String getSharedObjectCollectionServletUrl() {
    return new StringBuilder(getAppletBaseUrl()).append("/aldavio/config/loadSharedObjectCollection/")
        .toString();
  }

  public static final String getAppletSessionDBURL() {
    return getValue("SESSION_DB_URL");
  }

  public static final String getAppletSessionDBUser() {
    return getValue("SESSION_DB_USER");
  }

  /**
   * A missing key becomes a RuntimeException, so callers never receive null; an empty value is
   * returned unchanged.
   */
  private static String getValue( String key ) {
    String value = PropertyFile.getInstance().getString(key);
    if (value == null) {
      throw new RuntimeException("System Error : " + key + " not initialized");
    }
    return value;
  }

  public static String getAppletClasspath( String defaultJars ) {
    assert defaultJars != null;
    Log.info(ConfigAppletProcessUtil.class.getName(), "getAppletClasspath",
        "Attempting to retrive Applet classpath, " + "\nDEFAULT_APPLET_CLASSPATH :" + defaultJars);

    // Both passes below add into this one object; because its sets keep insertion order, within a
    // bucket the class path jars come before configured ones and a repeated path is kept once.
    AldavioClassPathInfo classPathInfo = new AldavioClassPathInfo(defaultJars);

    populateJarsContainingCD(classPathInfo);

    populateJarsContainingConfiguredJars(classPathInfo);

    String appletClassPath = classPathInfo.getAppletClassPath();

    Log.notice(ConfigAppletProcessUtil.class.getName(), "getAppletClasspath",
        "APPLET_CLASS_PATH : " + appletClassPath);
    return appletClassPath;
  }

  private static void populateJarsContainingConfiguredJars( AldavioClassPathInfo classPathInfo ) {
    String configurableJarsList = PropertyFile.getInstance().getProperty(
        ConfigConstants.CONFIGURABLE_PROPERTY.CONFIG_APPLET_ARCHIVES.getValue());
    Log
        .notice(ConfigAppletProcessUtil.class.getName(), "populateJarsContainingConfiguredJars",
            "CONFIG_APPLET_ARCHIVES = " + configurableJarsList);
    // A null or empty property adds nothing, leaving the class path pass and the defaults.
    if (StringUtils.nullOrEmpty(configurableJarsList)) {
      return;
    }
    // The limit of -1 keeps trailing empty entries; they fail the .jar test below and are only
    // logged. Entries are not trimmed, so "a.jar " with a trailing space is ignored.
    String[] configJarList = configurableJarsList.split(",", -1);
    for (String jarname : configJarList) {
      if (!jarname.endsWith(".jar")) {
        Log.info(ConfigAppletProcessUtil.class.getName(), "getConfigurableConfigArchives",
            "Ignoring the file configured : " + jarname + " , expecting jar files");
        continue;
      }
      // Backslashes become slashes and a leading slash is added, e.g. "client\lib\a.jar" becomes
      // "/client/lib/a.jar", the same form the class path pass builds, so duplicates collapse in
      // the set.
      if (jarname.contains("\\")) {
        jarname = jarname.replace("\\", "/");
      }
      if (!jarname.startsWith("/")) {
        jarname = "/" + jarname;
      }
      if (jarname.contains(APPLET_CLIENT_ARCHIVE)) {
        classPathInfo.addJars(AldavioClassPathInfo.JAR_TYPE.CLIENT, jarname);
      }
      else if (jarname.contains(APPLET_EXTERNAL_ARCHIVE)) {
        classPathInfo.addJars(AldavioClassPathInfo.JAR_TYPE.EXTERNAL, jarname);
      }
      else if (jarname.contains(APPLET_INTERNAL_ARCHIVE)) {
        classPathInfo.addJars(AldavioClassPathInfo.JAR_TYPE.INTERNAL, jarname);
      }
      else {
        Log.info(ConfigAppletProcessUtil.class.getName(), "getConfigurableConfigArchives",
            "Ignoring Jar while retrieving applet classpath : " + jarname);
      }
    }
  }

  private static void populateJarsContainingCD( AldavioClassPathInfo classPathInfo ) {
    String configClasspath = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue());
    if (configClasspath == null) {
      return;
    }

    // An absent property returns early above; empty entries from doubled separators fail the .jar
    // check and are logged.
    String[] classpaths = configClasspath.split(File.pathSeparator, -1);
    for (String jarPath : classpaths) {
      if( jarPath == null){
        continue;
      }
      if (!jarPath.endsWith(".jar")) {
        Log.notice(ConfigAppletProcessUtil.class.getName(), "populateJarsContainingCD",
            "Invalid Jar File found,  File : " + jarPath);
        continue;
      }
      File file = new File(jarPath);
      if (!file.exists()) {
        Log.notice(ConfigAppletProcessUtil.class.getName(), "getAppletClasspath",
            "File doesn't exist : " + file.getName());
        continue;
      }
      JarFile jarFile = null;
      try {
        jarFile = new JarFile(file);
      }
      catch (IOException e) {
        Log.error("ConfigHelper", "getClasses", "Cannot open jar file " + file + ": "
            + e.getMessage(), e);
        continue;
      }
      boolean addJarToAppletClasspath;
      // Any path containing hotfix.war is taken without scanning its entries, so the jar is closed
      // right away and stored under /hotfix/ by file name.
      if (jarPath.contains("hotfix.war")) {
        closeJarFile(jarFile);
        classPathInfo.addJars(AldavioClassPathInfo.JAR_TYPE.HOTFIX, "/hotfix/" + file.getName());
      }
      else {
        try {
          // The scan sits in try/finally so the jar is closed even if reading its entries throws.
          addJarToAppletClasspath = containsConfigDescriptor(jarFile);
        }
        finally {
          closeJarFile(jarFile);
        }
        if (addJarToAppletClasspath) {
          // Only the file name is kept, under the folder named for its war, e.g.
          // ".../client.war/WEB-INF/lib/x.jar" becomes "/client/x.jar"; a jar with config
          // descriptors outside these three wars is not added.
          if (jarPath.contains("client.war")) {
            classPathInfo.addJars(AldavioClassPathInfo.JAR_TYPE.CLIENT, "/client/"
                + file.getName());
          }
          else if (jarPath.contains("external.war")) {
            classPathInfo.addJars(AldavioClassPathInfo.JAR_TYPE.EXTERNAL, "/external/"
                + file.getName());
          }
          else if (jarPath.contains("internal.war")) {
            classPathInfo.addJars(AldavioClassPathInfo.JAR_TYPE.INTERNAL, "/internal/"
                + file.getName());
          }
        }
      }
    }
  }

  private static void closeJarFile( JarFile jarFile ) {
    try {
      jarFile.close();
    }
    catch (IOException e) {
      Log.notice(ConfigAppletProcessUtil.class.getName(), "closeJarFile",
          "Cannot close jar file " + jarFile.getName() + ": " + e.getMessage());
    }
  }

  /**
   * Returns true at the first entry whose name starts with configdescriptor and ends with .class,
   * such as "configdescriptor/Foo.class"; names are matched from the jar root, so the same package
   * nested deeper does not count.
   */
  private static boolean containsConfigDescriptor( JarFile jarFile ) {
    Enumeration<JarEntry> entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = entries.nextElement();
      String entryName = entry.getName();
      if (entryName.startsWith("configdescriptor") && entryName.endsWith(".class")) {
        return true;
      }
    }
    return false;
  }

  public static class AldavioClassPathInfo {
    /**
     * Bucket codes accepted by addJars; any other value falls to the default case and the path is
     * dropped without a log.
     */
    public static interface JAR_TYPE {
      int                       HOTFIX   = 1;
      int                       CLIENT   = 2;
      int                       EXTERNAL = 3;
      int                       INTERNAL = 4;
    }

    private String            defaultAppletJars;

    public AldavioClassPathInfo( String defaultAppletJars ) {
      this.defaultAppletJars = defaultAppletJars;
    }

    /**
     * LinkedHashSet keeps the order jars were added and stores a repeated path once.
     */
    public Set<String>        hotfixJars   = new LinkedHashSet<String>();
    public Set<String>        clientJars   = new LinkedHashSet<String>();
    public Set<String>        externalJars = new LinkedHashSet<String>();
    public Set<String>        internalJars = new LinkedHashSet<String>();

    public void addJars( int jarType, String path ) {
      switch (jarType) {
        case AldavioClassPathInfo.JAR_TYPE.HOTFIX:
          hotfixJars.add(path);
          break;
        case AldavioClassPathInfo.JAR_TYPE.CLIENT:
          clientJars.add(path);
          break;
        case AldavioClassPathInfo.JAR_TYPE.EXTERNAL:
          externalJars.add(path);
          break;
        case AldavioClassPathInfo.JAR_TYPE.INTERNAL:
          internalJars.add(path);
          break;
        default:
          break;
      }
    }

    /**
     * Example: hotfix {/hotfix/h.jar}, client {/client/c.jar}, defaults "d.jar" gives
     * "/hotfix/h.jar,/client/c.jar,d.jar"; with every bucket empty the defaults are returned
     * alone, with no leading comma.
     */
    public String getAppletClassPath() {
      StringBuilder buff = new StringBuilder();

      appendJarsToClassPath(buff, hotfixJars);
      appendJarsToClassPath(buff, clientJars);
      appendJarsToClassPath(buff, externalJars);
      appendJarsToClassPath(buff, internalJars);
      if (buff.length() == 0) {
        return this.defaultAppletJars;
      }

      buff.append(",").append(defaultAppletJars);

      return buff.toString();
    }

    private void appendJarsToClassPath( StringBuilder buff, Set<String> jars ) {
      for (String jar : jars) {
        // The comma is decided by the buffer length, not per set, so only the very first jar
        // across all buckets goes without a leading comma.
        if (buff.length() == 0) {
          buff.append(jar);
        }
        else {
          buff.append(",").append(jar);
        }
      }
    }
  }
}
