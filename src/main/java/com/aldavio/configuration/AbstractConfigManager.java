/*
 * Discovers configuration descriptor classes on the classpath and caches the configuration
 * descriptions they return, loading lazily on first use. Every public lookup checks the volatile
 * alreadyLoaded flag and calls populateCache. Under lock, populateCache resolves a classpath and
 * collects the jar or directory URLs that hold a top-level configdescriptor package. It loads
 * those classes through a new URLClassLoader, then instantiates each ConfigDescriptor subtype and
 * fills four shared caches. Lookups read the caches and return copies, and
 * getConfigDescriptorClass reloads a descriptor class through the same URLClassLoader. If loading
 * throws, alreadyLoaded stays false, so the next lookup tries again from empty caches.
 */
package com.aldavio.configuration;

import com.indigo.utils.DynamicCompiler;
import com.indigo.utils.Log;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.providers.displaypath.DisplayPathProviderFactory;
import com.aldavio.configuration.test.configdescriptor.DemoConfigDescriptor;
import com.aldavio.utils.role.IAccessControlPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.time.StopWatch;

public abstract class AbstractConfigManager implements IConfigManager {

	public static final String CONFIG_DESCRIPTOR_PACKAGE = "configdescriptor";

	/**
	 * Written true only at the end of a successful populateCache; being volatile, a reader that
	 * sees true also sees the cache writes made before it.
	 */
	protected volatile boolean alreadyLoaded = false;
	/**
	 * Maps a descriptor's simple class name to its descriptions keyed by description key;
	 * getConfigDescriptorClass prefixes this simple name with the package to reload the class.
	 */
	protected Map<String, Map<String, ConfigDescription>> descriptorNametoCDMap = new HashMap<String, Map<String, ConfigDescription>>();

	/**
	 * All descriptors' descriptions merged by key; when two descriptors share a key, the one
	 * processed later in classesList wins.
	 */
	protected Map<String, ConfigDescription> keyToCDMap = new HashMap<String, ConfigDescription>();

	protected List<ConfigDescription> allConfigDescriptions = new ArrayList<>();

	/**
	 * Same grouping as descriptorNametoCDMap but held as lists, so loadConfigDescriptionMap can
	 * hand out list copies.
	 */
	protected Map<String, List<ConfigDescription>> descriptorNametoCDList = new HashMap<String, List<ConfigDescription>>();

	/**
	 * Serializes populateCache so concurrent first callers build the caches once; a caller that
	 * waited finds alreadyLoaded set and returns.
	 */
	protected final Object lock = new Object();

	/**
	 * URLClassLoader from the latest populateCache attempt; null until an attempt reaches the
	 * point where it is built.
	 */
	private ClassLoader descriptorLoader;

	@Override
	public ConfigDescription getConfigDescription(String key) throws Exception {

		if (!alreadyLoaded) {
			populateCache();
		}

		return keyToCDMap.get(key);
	}

	@Override
	public List<ConfigDescription> loadConfigDescriptions() throws Exception {
		// A new list on each call, so the demo additions and any caller changes never reach
		// allConfigDescriptions.
		List<ConfigDescription> configDescList = new ArrayList<>();
		if (!alreadyLoaded) {
			populateCache();
		}
		configDescList.addAll(allConfigDescriptions);

		// If debug is true add demo cd
		addDemoCd(configDescList);

		return configDescList;
	}

	@Override
	public Map<String, ConfigDescription> getConfigDescriptionsForDescriptor(String descriptorSimpleClassName)
			throws Exception {

		String simpleClassName = descriptorSimpleClassName;

		String packagePrefix = CONFIG_DESCRIPTOR_PACKAGE + ".";
		// Strips the package prefix so both forms match the simple-name keys, e.g.
		// "configdescriptor.FooDescriptor" becomes "FooDescriptor".
		if (simpleClassName.contains(packagePrefix)) {
			simpleClassName = simpleClassName.substring(packagePrefix.length());

		}
		Log.debug(getClass().getName(), "getConfigDescriptionsForDescriptor", String.format(
				"Trying to fetch CDs for descriptor %s . Simple Class Name : %s ",
				descriptorSimpleClassName, simpleClassName));
		if (!alreadyLoaded) {
			populateCache();
		}

		Map<String, ConfigDescription> cdMap = descriptorNametoCDMap.get(simpleClassName);

		Map<String, ConfigDescription> copy = new HashMap<String, ConfigDescription>();

		// An unknown descriptor yields an empty map rather than null; the copy keeps callers from
		// changing the cache.
		if (cdMap != null) {
			copy.putAll(cdMap);
		}

		return copy;
	}

	@Override
	public Map<String, Map<String, ConfigDescription>> getAllAvailableConfigDescriptions()
			throws Exception {
		Map copy = new HashMap();

		if (!alreadyLoaded) {
			populateCache();
		}

		Set<Map.Entry<String, Map<String, ConfigDescription>>> entrySet = descriptorNametoCDMap
				.entrySet();
		for (Map.Entry<String, Map<String, ConfigDescription>> entry : entrySet) {
			// Copies both map levels, so edits to the returned map or its inner maps do not reach
			// the cache; the description objects themselves are shared.
			copy.put(entry.getKey(), new HashMap<String, ConfigDescription>(entry.getValue()));
		}

		return copy;
	}

	@Override
	public Map<String, List<ConfigDescription>> loadConfigDescriptionMap() throws Exception {

		if (!alreadyLoaded) {
			populateCache();
		}
		Map<String, List<ConfigDescription>> descToCdList = new HashMap<String, List<ConfigDescription>>();

		for (Map.Entry<String, List<ConfigDescription>> entry : descriptorNametoCDList.entrySet()) {

			// Creating shallow copy to prevent concurrency
			descToCdList.put(entry.getKey(), new ArrayList<ConfigDescription>(entry.getValue()));
		}

		return descToCdList;
	}

	@Override
	public boolean isAccessControllabeConfigDescriptor(String configDescriptionKey)
			throws Exception {
		Class configDescriptorClass = getConfigDescriptorClass(configDescriptionKey);
		if (configDescriptorClass != null) {
			// True when the descriptor class that declares this key implements
			// IAccessControlPlugin; a key no descriptor declares gives false.
			return IAccessControlPlugin.class.isAssignableFrom(configDescriptorClass);
		}

		return false;
	}

	@Override
	public Class getConfigDescriptorClass(String configDescriptionKey) throws Exception {
		if (!alreadyLoaded) {
			populateCache();
		}

		// Scans descriptors in HashMap order and returns the first whose map holds the key, so
		// when a key appears in several descriptors the choice is unspecified.
		for (Map.Entry<String, Map<String, ConfigDescription>> entry : descriptorNametoCDMap
				.entrySet()) {
			String descriptorClassName = entry.getKey();
			Map<String, ConfigDescription> cdMap = entry.getValue();
			if (cdMap.containsKey(configDescriptionKey)) {
				// Loaded through the URLClassLoader built in populateCache, whose parent is this
				// class's own loader.
				ClassLoader classLoader = descriptorLoader != null ? descriptorLoader
						: getClass().getClassLoader();
				// Rebuilds the qualified name from package and simple name, e.g.
				// "configdescriptor.FooDescriptor"; a descriptor found in a subpackage does not
				// resolve this way and loadClass throws ClassNotFoundException.
				Class<ConfigDescriptor> configDescriptorClass = (Class<ConfigDescriptor>) classLoader
						.loadClass(CONFIG_DESCRIPTOR_PACKAGE + "." + descriptorClassName);

				return configDescriptorClass;
			}
		}

		return null;
	}

	protected void populateCache() throws Exception {

		StopWatch sw = new StopWatch();
		synchronized (lock) {
			sw.start();
			// Re-checked inside the lock because another thread may have finished loading while
			// this one waited; this early return also skips the summary logs below.
			if (alreadyLoaded) {
				return;
			}

			// Cleared because an earlier attempt that threw partway can leave partial entries
			// while alreadyLoaded is still false.
			descriptorNametoCDMap.clear();
			keyToCDMap.clear();
			allConfigDescriptions.clear();
			descriptorNametoCDList.clear();

			String classPath = getClassPath();
			List<URL> urlList = getConfigDescriptorUrlList(classPath, CONFIG_DESCRIPTOR_PACKAGE);

			// With parent-first delegation, any class the parent loader can find, such as
			// ConfigDescriptor, comes from the parent; the collected URLs serve only the classes
			// it cannot find.
			URLClassLoader loader = new URLClassLoader(urlList.toArray(new URL[urlList.size()]),
					getClass().getClassLoader());
			descriptorLoader = loader;
			List<Class<?>> classesList = getClasses(urlList, CONFIG_DESCRIPTOR_PACKAGE, loader);

			Log.info(getClass().getName(), "populateCache",
					"Number of classes retrieved : " + classesList.size());

			populateConfigDescriptions(classesList, loader);

			alreadyLoaded = true;
			sw.stop();
		}
		Log.notice(getClass().getName(), "populateCache",
				"Config Description Loading Over ." + "Total ConfigDescriptors Loaded:"
						+ descriptorNametoCDMap.size() + "|" + "Total Config Descriptins Loaded:"
						+ allConfigDescriptions.size() + "|" + "Total Time Taken:" + sw.getTime());

		Log.notice(getClass().getName(), "populateCache", allConfigDescriptions.toString());

	}

	protected void populateConfigDescriptions(List<Class<?>> classesList, ClassLoader loader)
			throws Exception {
		final BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<>(10);
		ThreadPoolExecutor executor = new ThreadPoolExecutor(
				/* coreThreads */1, /* maxThreads */10, /* keepAliveTime */10, TimeUnit.SECONDS,
				worksQueue,
				new ThreadPoolExecutor.CallerRunsPolicy());
		executor.allowCoreThreadTimeOut(true);

		for (Class configDescClass : classesList) {
			// ConfigDescriptor is resolved through the descriptor loader so the check compares
			// against the type those classes were linked with; classes that are not descriptors
			// are skipped.
			if (loader.loadClass("com.aldavio.configuration.ConfigDescriptor")
					.isAssignableFrom(configDescClass)) {

				ConfigDescriptor configDesc;
				List<ConfigDescription> descriptions = null;
				try {
					// Needs an accessible no-argument constructor; any Throwable from construction
					// or getConfigDescriptions is logged and skips only this descriptor.
					configDesc = (ConfigDescriptor) configDescClass.newInstance();

					descriptions = configDesc.getConfigDescriptions();

				} catch (Throwable lt) {

					Log.error(getClass().getName(), "populateConfigDescriptions",
							"Failed loading ConfigDescription for : " + configDescClass
									+ " Reason: ",
							lt);
					continue;
				}

				// A descriptor returning null contributes nothing and gets no entry in either
				// per-descriptor map.
				if (descriptions != null) {
					Map<String, ConfigDescription> mapForThisDescriptor = new HashMap<>();
					for (ConfigDescription description : descriptions) {
						// A non-null display path from the provider replaces the description's
						// display name, changing the description object before it is cached.
						String displayPath = DisplayPathProviderFactory.getDisplayPathProvider()
								.getDisplayPath(description.getKey());
						if (displayPath != null) {
							description.setDisplayName(displayPath);

						}
						// Keyed by description key, so a duplicate key within one descriptor keeps
						// only the last description; the flat list and the per-descriptor list are
						// built from this map and share that outcome.
						mapForThisDescriptor.put(description.getKey(), description);
					}
					// Keyed by simple name, so two descriptor classes with the same simple name in
					// different subpackages overwrite each other.
					descriptorNametoCDMap.put(configDesc.getClass().getSimpleName(),
							mapForThisDescriptor);
					keyToCDMap.putAll(mapForThisDescriptor);
					allConfigDescriptions.addAll(mapForThisDescriptor.values());
					descriptorNametoCDList.put(configDesc.getClass().getSimpleName(),
							new ArrayList<>(mapForThisDescriptor.values()));

				}
			}
		}
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
	}

	private List<URL> getConfigDescriptorUrlList(String classPath, String packageName)
			throws Exception {

		List<URL> urlList = new ArrayList<>();
		// Limit -1 keeps trailing empty elements, e.g. with ':' as separator "a.jar:" gives
		// "a.jar" and ""; the empty element is skipped by the length check below.
		String[] paths = classPath.split(File.pathSeparator, -1);

		for (String path : paths) {
			if (path.endsWith(".jar")) {
				File file = new File(path);
				JarFile jarFile = null;
				try {
					jarFile = new JarFile(file);
				} catch (IOException ioe) {
					Log.error(getClass().getName(), "getClasses",
							"Cannot open jar file " + file + ": " + ioe.getMessage(), ioe);
					continue;
				}
				try {
					Enumeration<JarEntry> entries = jarFile.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						String entryName = entry.getName();
						// Prefix matching also accepts nested paths such as
						// "configdescriptor/sub/X.class"; the jar URL is added once per matching
						// entry and so can repeat, while getClasses loads each class name only
						// once.
						if (entryName.startsWith(packageName) && entryName.endsWith(".class")) {
							// add jar file url to URLClassLoader to load class from
							urlList.add(file.toURI().toURL());
						}
					}
				} finally {
					jarFile.close();
				}
			} else if ((path != null) && (path.length() > 0)) {
				path = path.replace("%20", " ");

				File file = new File(path);
				File[] pathFiles = {};
				if (file.isDirectory()) {
					pathFiles = file.listFiles();

					for (File pathFile : pathFiles) {
						String packageDirectoryName = pathFile.getName();

						// Only a direct child directory named exactly like the package is
						// examined, without recursing further; the classpath directory itself
						// becomes the URL so class names resolve from its root.
						if (pathFile.isDirectory() && packageDirectoryName.equals(packageName)) {
							File[] packageFiles = pathFile.listFiles();
							for (File packageFile : packageFiles) {
								String entryName = packageFile.getName();
								if (entryName.endsWith(".class")) {
									urlList.add(file.toURI().toURL());
								}
							}
						}
					}
				}
			}
		}
		return urlList;
	}

	private List<Class<?>> getClasses(List<URL> urlList, String packageName, ClassLoader loader)
			throws Exception {

		List<Class<?>> classes = new ArrayList<Class<?>>();

		Set<String> classNames = new HashSet<>();

		for (Iterator<URL> urlIter = urlList.iterator(); urlIter.hasNext();) {
			URL url = urlIter.next();
			String path = url.getFile();
			// URLs built from File.toURI carry "%20" for spaces, so it is turned back into a space
			// before the jar is opened; other escapes are left as they are.
			if (path.endsWith(".jar")) {
				path = path.replace("%20", " ");
				File file = new File(path);
				JarFile jarFile = null;
				try {
					jarFile = new JarFile(file);
				} catch (IOException ioe) {
					Log.error(getClass().getName(), "getClasses",
							"Cannot open jar file " + file + ": " + ioe.getMessage(), ioe);
					continue;
				}
				try {
					Enumeration<JarEntry> entries = jarFile.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						String entryName = entry.getName();
						if (entryName.startsWith(packageName) && entryName.endsWith(".class")) {
							// Swaps slashes for dots and drops the six characters of ".class",
							// e.g. "configdescriptor/FooDescriptor.class" becomes
							// "configdescriptor.FooDescriptor".
							String className = entryName.replace("/", ".").substring(0,
									entryName.length() - 6);
							// classNames spans all URLs, so a class seen in several jars or
							// repeated URLs is loaded once; only ClassNotFoundException is caught,
							// and any other failure from loadClass ends the whole scan.
							if (!classNames.contains(className)) {
								classNames.add(className);
								try {
									classes.add(loader.loadClass(className));
								} catch (ClassNotFoundException cnfe) {
									Log.error(getClass().getName(), "getClasses",
											"Cannot load class for " + className + " in the jar "
													+ jarFile + cnfe.getMessage(),
											cnfe);
								}
							}
						}
					}
				} finally {
					jarFile.close();
				}
			} else if ((path != null) && (path.length() > 0)) {
				path = path.replace("%20", " ");

				File file = new File(path);
				File[] pathFiles = {};
				if (file.isDirectory()) {
					pathFiles = file.listFiles();

					for (File pathFile : pathFiles) {
						String packageDirectoryName = pathFile.getName();

						if (pathFile.isDirectory() && packageDirectoryName.equals(packageName)) {
							File[] packageFiles = pathFile.listFiles();
							for (File packageFile : packageFiles) {
								String entryName = packageFile.getName();
								if (entryName.endsWith(".class")) {
									// Directory classes are named from the package and file name,
									// e.g. FooDescriptor.class gives
									// "configdescriptor.FooDescriptor".
									String className = packageName + "."
											+ entryName.substring(0, entryName.length() - 6);
									if (!classNames.contains(className)) {
										classNames.add(className);
										try {
											classes.add(loader.loadClass(className));
										} catch (ClassNotFoundException cnfe) {
											Log.error(getClass().getName(), "getClasses",
													"Cannot load class for " + className
															+ " in the directory " + pathFile
															+ cnfe.getMessage(),
													cnfe);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return classes;
	}

	private String getClassPath() throws Exception {
		String classPath = null;
		Log.info(getClass().getName(), "getClasses", "Getting classpath from config.class.path");
		// Tries the CONFIG_CLASS_PATH system property first, then DynamicCompiler, then the
		// JAVA_CLASS_PATH property, keeping the first non-null result; an IOException from
		// DynamicCompiler is logged and falls through.
		classPath = System.getProperty(
				ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue());

		if (classPath == null) {
			try {
				classPath = DynamicCompiler.getClasspath();
			} catch (IOException ioe) {
				Log.logException(5, ioe);
			}
		}

		if (classPath == null) {
			Log.info(getClass().getName(), "getClasses", "Getting classpath from java.class.path");
			classPath = System.getProperty(
					ConfigConstants.SYSTEM_PROPERTY.JAVA_CLASS_PATH.getValue());
		}

		// Only null fails here; an empty string passes, yields no URLs, and the load completes
		// with no descriptors.
		if (classPath == null) {
			throw new Exception("Classpath is empty");
		}

		Log.info(getClass().getName(), "getClasses", "Classpath: " + classPath);
		return classPath;
	}

	private void addDemoCd(List<ConfigDescription> configDescList) {

		// Demo descriptions are appended only to the caller's list when the debug system property
		// is "true" in any case; this method never adds them to the caches, so key lookups cannot
		// find them.
		if ("true".equalsIgnoreCase(System.getProperty("debug", "false"))) {
			List<ConfigDescription> demoCd = new DemoConfigDescriptor().getConfigDescriptions();
			configDescList.addAll(demoCd);
		}

	}
}
