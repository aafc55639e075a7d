/*
 * Finds and loads the classes of one package from the runtime classpath so admin service
 * interfaces and their implementations can be looked up. The constructor resolves a classpath
 * string, fetching it from the server first under webstart. It keeps the jar and directory entries
 * that hold classes of the package as URLs, builds a URLClassLoader over them and loads every
 * matching class into allClassList. getAllAdminInterfaces and getImplementingClass only filter
 * that cached list; nothing rescans after construction. Loading failures are logged and leave the
 * list partial or empty.
 */
package com.aldavio.admin.util;

import com.indigo.utils.DynamicCompiler;
import com.indigo.utils.Log;
import com.aldavio.admin.services.IAdminService;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;

/**
 * A simple utility class to perform operations such as comparing paths, searching a package on the local system and loading classes. This is a helper
 * class and except for {@link #getAllAdminInterfaces()} and {@link #getImplementingClass(Class)} , the rest of the methods are purely meant to be used
 * internally for a single or couple of tasks.
 */
public class ReflectionUtil {

	/**
	 * Filled once by the constructor; the initial empty list is replaced by the result of
	 * loadAllClasses.
	 */
	private List<Class<?>> allClassList=new ArrayList<>();
	private String packageName=null;
	/**
	 * Slash form of the package used as a prefix for jar entry names, e.g. "com.a.b" becomes
	 * "com/a/b".
	 */
	private String packageNanmewithForwardSlash=null;
	
	/**
	 * packageName must be non-null; loadAllClasses catches its own failures, so a failed scan
	 * yields an empty list rather than an exception.
	 */
	public ReflectionUtil(String packageName) throws Exception {
		this.packageName=packageName;
		this.packageNanmewithForwardSlash=packageName.replace('.', '/');
		this.allClassList=loadAllClasses(packageName);
	}

	/**
	 * Returns of the URL of each of the jars in the system where the admin service interfaces/their implementations are found.
	 * @param classPath
	 * @return
	 */
	private List<URL> getAdminServiceURls(String classPath){
		List<URL> urlList=new ArrayList<>();
		try {
			// The -1 limit keeps trailing empty segments, e.g. "a.jar:" gives "a.jar" and "", and
			// the blank check below skips the empty one.
			String[] paths = classPath.split(File.pathSeparator, -1);
			
			for (String path : paths) {
	            if (StringUtils.isNotBlank(path)) {
	            	if (path.endsWith(".jar")) {
	            		urlList.addAll(getURLFromJar(path));
	            	}else{
	            		// Directory entries have "%20" turned back into spaces before use as file
	            		// paths.
	            		File file = new File(path.replace("%20", " "));
	            		urlList.addAll(getURLFromDir(file));
	            	}
	            }
			}
		} catch (Exception ex) {
			Log.error(ReflectionUtil.class.getName(), "getAdminServiceURls", "Exception while getting Admin Service URls", ex);
		}
		return urlList;
	}
	
	/**
     * Returns all the interfaces extending IAdminService found in the entire system. Excludes the IAdminService interface
     *
     * @return
     * @throws Exception
     */
    public List<Class<?>> getAllAdminInterfaces() throws Exception {
        List<Class<?>> adminInterfaces = new ArrayList<>();
        for (Class c : allClassList) {
            // IAdminService itself passes this check, so it is removed after the loop.
            if (c.isInterface() && IAdminService.class.isAssignableFrom(c)) {
                adminInterfaces.add(c);
            }
        }
        //remove the IAdminService Interface.
        adminInterfaces.remove(IAdminService.class);
        return adminInterfaces;
    }
	
	/**
	 * Internal API to load all the available class from classpath.
	 * @param packageName
	 * @return
	 */
	private List<Class<?>> loadAllClasses(String packageName){
		List<Class<?>> classesList=new ArrayList<>();
		try {
			// Under webstart the classpath property must be fetched from the server before
			// getClassPath reads it.
			if (ConfigManagerProcess.isWebstart()) {
				setConfigClasspath();
			}
			String classPath = getClassPath();
			List<URL> urlList = getAdminServiceURls(classPath);
			// The loader delegates to this class's own loader as parent.
			URLClassLoader loader = new URLClassLoader(urlList.toArray(new URL[urlList.size()]), getClass().getClassLoader());
			classesList = getClasses(urlList, packageName, loader);
			Log.info(getClass().getName(), "loadAdminServices", "Number of classes retrieved : " + classesList.size());
			
		} catch (Exception ex) {
			Log.error(getClass().getName(), "loadAllClasses", "Exception while loading All Admin Services Class:" + ex);
		}
		return classesList;

	}
	
	/**
	 * 
	 * Returns the first implementing class in the classpath for a given parent class type.
	 * @param parentClass
	 * @return
	 * @throws Exception
	 */
	public Class getImplementingClass(Class parentClass) throws Exception{
		// The first match follows allClassList order, which follows classpath and entry order; an
		// exception is thrown when no concrete class is assignable.
		List<Class<?>> adminImpls=new ArrayList<>();
		for (Class c : allClassList) {
            if (!c.isInterface() && parentClass.isAssignableFrom(c)) {
            	adminImpls.add(c);
            }
		}
		if(adminImpls.isEmpty()) {
			throw new Exception("No Implementaion for Admin Service Interface:"+parentClass.getCanonicalName());
		}
		return adminImpls.toArray(new Class[]{})[0];
	}
	
	
	/**
	 * Retrieves all paths belonging to a particular package from the given {@code file} 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private List<URL> getURLFromDir(File file) throws IOException{
		List<URL> urlList = new ArrayList<>();
		// Paths are cut to begin at the first "com" directory, e.g. "/work/classes/com/a/b"
		// becomes "com/a/b", before being compared with the package name.
		if (file == null || file.isFile()) {
			return urlList;
		}
		File[] pathFiles = file.listFiles();
		// a missing or unreadable directory has no entries
		if (pathFiles == null) {
			return urlList;
		}
		for (File pathFile : pathFiles) {
			String packageDirectoryName = pathFile.getCanonicalPath();
			if (packageDirectoryName != null && packageDirectoryName.length() > 3) {
				try {
					packageDirectoryName = packageDirectoryName.substring(packageDirectoryName.indexOf(File.separator + "com" + File.separator) + 1);
				} catch (StringIndexOutOfBoundsException ex) {

				}
			}
			if (pathFile.isDirectory()) {

				if (comparePackageNames(packageDirectoryName, packageName)) {
					File[] packageFiles = pathFile.listFiles();
					for (File packageFile : packageFiles) {
						String entryName = packageFile.getName();
						if (entryName.endsWith(".class")) {
							// Adds the URL of the directory being listed, the parent of the
							// matching package directory, once per class file, so the list can
							// repeat a URL; getClasses removes duplicate class names.
							urlList.add(file.toURI().toURL());

						}
					}
				} else {
					// Non-matching directories are searched recursively; a matching directory is
					// not descended further.
					urlList.addAll(getURLFromDir(pathFile));
				}
			}
		}
		return urlList;
	}
	
	/**
	 * Retrieves all paths belonging to a particular package from the jar at the given {@code path} 
	 * @param path
	 * @return
	 * @throws MalformedURLException
	 */
	private List<URL> getURLFromJar(String path) throws MalformedURLException{
		List<URL> urlList = new ArrayList<>();
		File file = new File(path);
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(file);
		} catch (IOException e) {
			Log.error(getClass().getName(), "getClasses", "Cannot open jar file " + file + ": " + e.getMessage(), e);
			return urlList;
		}
		Enumeration<JarEntry> entries = jarFile.entries();
		
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			String entryName = entry.getName();
			if (entryName.startsWith(packageNanmewithForwardSlash) && entryName.endsWith(".class")) {
				// The jar's URL is added once per matching class entry, so one jar can appear many
				// times.
				urlList.add(file.toURI().toURL());
			}
		}
		try {
			jarFile.close();
		} catch (IOException e) {
			Log.error(getClass().getName(), "getURLFromJar", "Cannot close jar file " + file + ": " + e.getMessage(), e);
		}

		return urlList;
	}
	
	/**
     * return list of all class found in this packages and sub packages.
     * @param urlList
     * @param packageName
     * @param loader
     * @return
     */
    private List<Class<?>> getClasses(List<URL> urlList,String packageName, ClassLoader loader) throws Exception{
    	List<Class<?>> classes = new ArrayList<>();
		// Tracks class names already seen, since the URL list can repeat a jar or directory; the
		// first load of a name wins.
		Set<String> classNames = new HashSet<String>();
		try {
			for (URL url : urlList) {
			String path = url.getFile();
			
			if (path.endsWith(".jar")) {
				File file = new File(path.replace("%20", " "));
				JarFile jarFile = null;
				try {
					jarFile = new JarFile(file);
				} catch (IOException e) {
					Log.error(getClass().getName(), "getClasses", "Cannot open jar file " + file + ": " + e.getMessage(), e);
					continue;
				}
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String entryName = entry.getName();
					
					// The prefix match includes subpackages of the package in jars.
					if (entryName.startsWith(packageNanmewithForwardSlash) && entryName.endsWith(".class")) {
						// Strips the six characters of ".class" after converting slashes, e.g.
						// "com/a/b/X.class" becomes "com.a.b.X"; nested classes such as "X$Y" are
						// loaded as well.
						String className = entryName.replace("/", ".").substring(0, entryName.length() - 6);
						if (!classNames.contains(className)) {
							classNames.add(className);
							try {
								classes.add(loader.loadClass(className));
							} catch (ClassNotFoundException e) {
								Log.error(getClass().getName(), "getClasses", "Cannot load class for " + className + " in the jar " + jarFile + e.getMessage(),
										e);
							}
						}
					}
				}
				try {
					jarFile.close();
				} catch (IOException e) {
					Log.error(getClass().getName(), "getClasses", "Cannot close jar file " + file + ": " + e.getMessage(), e);
				}
			} else {
				File file = new File(path.replace("%20", " "));
				if (file.isDirectory()) {
					File[] pathFiles = file.listFiles();
					for (File pathFile : pathFiles) {
						String packageDirectoryName = "com\\";
						packageDirectoryName = pathFile.getCanonicalPath();
						if (packageDirectoryName != null && packageDirectoryName.length() > 3) {
							try {
								packageDirectoryName = packageDirectoryName.substring(packageDirectoryName.indexOf(File.separator + "com" + File.separator) + 1);
							} catch (StringIndexOutOfBoundsException ex) {

							}
						}
						// In directories only immediate children matching the package are read,
						// and names are built from packageName, so only classes directly in the
						// package are loaded, not subpackages.
						if (pathFile.isDirectory() && comparePackageNames(packageDirectoryName, packageName)) {
							File[] packageFiles = pathFile.listFiles();
							for (File packageFile : packageFiles) {
								String entryName = packageFile.getName();
								if (entryName.endsWith(".class")) {
									String className = packageName + '.' + entryName.substring(0, entryName.length() - 6);
									if (!classNames.contains(className)) {
										classNames.add(className);
										try {
											classes.add(loader.loadClass(className));
										} catch (ClassNotFoundException e) {
											Log.error(getClass().getName(), "getClasses", "Cannot load class for " + className + " in the directory "
													+ pathFile + e.getMessage(), e);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		}catch(Exception ex) {
			// print the exception and suppress it, returning the classes found so far
			ex.printStackTrace();
		}

		return classes;
	}

	/**
	 * Tries the config class path property, then DynamicCompiler, then java.class.path, and throws
	 * only when all three yield null.
	 */
	private String getClassPath() throws Exception {
		String classPath = null;

		Log.info(getClass().getName(), "getClasses", "Getting classpath from config.class.path");

		classPath = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue());

		if (classPath == null) {
			try {
				classPath = DynamicCompiler.getClasspath();
			} catch (IOException e) {
				// An IOException here is logged and the next source is tried.
				Log.logException(5, e);
			}
		}

		if (classPath == null) {
			Log.info(getClass().getName(), "getClasses", "Getting classpath from java.class.path");

			classPath = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.JAVA_CLASS_PATH.getValue());
		}

		if (classPath == null) {
			throw new Exception("Classpath is empty");
		}
		Log.info(getClass().getName(), "getClasses", "Classpath: " + classPath);

		return classPath;
	}
	
	/**
	 * Posts a request for the config class path property to the server_property endpoint on the
	 * server host, which defaults to the local host name, at the login port, default 443. An
	 * ErrorObject reply is rethrown wrapped in an Exception; a string reply is stored as that
	 * system property. Errors are logged and rethrown, and the stream is closed in all cases.
	 */
	public void setConfigClasspath() throws Exception {
		String configClasspath = ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue();

		String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();

		ObjectInputStream stream = null;
		try {
			String serverHost = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_HOST.getValue(), InetAddress.getLocalHost().getHostName());
			Log.info(getClass().getName(), "setConfigClasspath", "Attempting to retreive " + configClasspath + " from server host : " + serverHost);
			int port = Integer.parseInt(System.getProperty(loginPort, "443"));

			stream = ServletUtil.postObjects("https://" + serverHost + ":" + port + "/aldavio/server_property", new RequestProperty(configClasspath));
			Object responseObject = stream.readObject();
			if (responseObject instanceof ErrorObject) {
				ErrorObject error = (ErrorObject) responseObject;
				throw new Exception(error.getThrowable());
			}

			String classpath = (String) responseObject;

			Log.info(getClass().getName(), "setConfigClasspath", "Retreived " + configClasspath + " successfully from  " + serverHost);

			System.setProperty(configClasspath, classpath);
		} catch (Exception e) {
			Log.logException(5, e.getMessage(), e);
			throw e;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

	}

	/**
	 * 
	 * @param package1
	 * @param package2
	 * @return true if both parameters represents the same Java package. false otherwise
	 */
	public boolean comparePackageNames(String package1, String package2) {
		// Dots, slashes and the platform separator are removed from both names, so "com/a/b" and
		// "com.a.b" compare equal.
		String firstPkg=package1.replace(".", "").replace("/", "").replace(File.separator, "");
		String secPkg=package2.replace(".", "").replace("/", "").replace(File.separator, "");
		return firstPkg.equals(secPkg);
		
	}

	/**
	 * Returns the cached list itself, not a copy, so changes by callers are seen by later lookups.
	 */
	public List<Class<?>> getAllClassList() {
		return allClassList;
	}

}
