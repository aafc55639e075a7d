/*
 * Static helpers for a tree of Config objects shaped by ConfigDescription schemas, shared by the
 * configuration editor, its persistence and its dialogs. Default configs come from
 * getDefaultConfig and act as the baseline in isEqual, getConfigChangeInfo and getUpdatedDBConfig,
 * which weigh GUI copies against the database copies held by ConfigCollectionManager. XML
 * conversion goes through one XStream setup, and string encryption through one passphrase with a
 * legacy DES fallback for decryption. Static state is shared: cached user roles, an optional
 * current-user override and a lazily built legacy cipher. In webstart or applet mode, setUserRoles
 * must run before getUserRoles or the admin checks.
 */
package com.aldavio.configuration.util;

import com.indigo.sahara.communicator.ZConnection;
import com.indigo.utils.Base64;
import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.indigo.zclasses.UserProfile;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.reference.ConfigLinkDependencyManager;
import com.aldavio.configuration.reference.DependencyData;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.table.IColumnValue;
import com.aldavio.configuration.web.ConfigAppletProcessUtil;
import com.aldavio.library.format.RecordFormatter;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StringUtils;
import com.aldavio.library.util.Util;
import com.aldavio.themes.ThemeFactory;
import com.aldavio.utils.rmi.RMIUtil;
import com.aldavio.utils.role.Role;
import com.aldavio.utils.role.RolesManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.registry.Registry;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * Every member is static, so the static fields below are shared by all callers, and any thread can
 * change the role cache or the current-user override.
 */
public class ConfigHelper {

	private static final String CONFIG_ID_STRING = "Id";
	
	/**
	 * Joins the three Base64 parts that encrypt produces and that decrypt splits apart again. It
	 * must stay a character that Base64 output never contains, or the split would cut the
	 * ciphertext.
	 */
	private static final String DELIMITER = "À";

	/**
	 * Built once by decryptWithDES on its first use and then reused for every later legacy
	 * decryption.
	 */
	private static Cipher oldDcipher = null;
	/**
	 * Used for key derivation by encrypt, decrypt and decryptWithDES alike. Changing it makes
	 * every value stored earlier impossible to decrypt.
	 */
	private static String passPhrase = "PASSPHRASE_PLACEHOLDER";
	/**
	 * The legacy format stores no salt with its ciphertext, so decryptWithDES has to use this
	 * fixed one to derive the same key.
	 */
	private static byte[] oldSalt = { 0, 0, 0, 0, 0, 0, 0, 0 };

	public static Set<Permissions.PERMISSION> allAccessPermissions = new HashSet<Permissions.PERMISSION>(Arrays.asList(Permissions.PERMISSION.ALL_ACCESS));
	public static Set<Permissions.PERMISSION> noAccessPermissions = new HashSet<Permissions.PERMISSION>(Arrays.asList(Permissions.PERMISSION.NO_ACCESS));
	/**
	 * Holds the same set instance as noAccessPermissions, so adding to one set also changes the
	 * other.
	 */
	public static Set<Permissions.PERMISSION> defaultPermissions = noAccessPermissions;
	
	/**
	 * Returns the direct child ConfigDescriptions which have no children or no multiple instances option selected.
	 * 
	 * @param cd
	 *            the ConfigDescription that you wish to get the leaf children of
	 * @return a list of the leaf children
	 */
	public static List<ConfigDescription> getLeafConfigDescriptions(ConfigDescription cd) {
		// A child counts here when it has no children or when it is single-instance. A
		// single-instance group that has children is therefore included, and only multi-instance
		// children with children are left out.
		List<ConfigDescription> leafNodes = new LinkedList<>();
		for (int i = 0; i < cd.getChildCount(); i++) {
			ConfigDescription configDesc = cd.getChild(i);
			if (!configDesc.hasChildren() || !configDesc.hasMultipleInstances()) {
				leafNodes.add(configDesc);
			}
		}
		return leafNodes;
	}

	/**
	 * Returns a list of Config which doesn't have children, not recursive on subnodes
	 * 
	 * @param inputConfig
	 *            the Config that you wish to get the leaf children of
	 * @return a list of the leaf children
	 */
	public static List<Config> getLeafConfigChildren(Config inputConfig) {
		// Looks only at direct children. A child whose own child list is non-empty is skipped, and
		// grandchildren are never visited.
		List<Config> leafNodes = new LinkedList<>();
		for (int i = 0; i < inputConfig.getChildCount(); i++) {
			Config config = inputConfig.getChild(i);
			if (!config.hasChildren()) {
				leafNodes.add(config);
			}
		}
		return leafNodes;
	}

	/**
	 * Creates a default config object from config description, recursing into the multiple instance children.
	 */
	public static Config getDefaultConfig(Config currentConfig, ConfigDescription configDescription) {
		// Works in two modes. With a null currentConfig it is a top-level call: the result stays
		// unattached and no value is set on it. With a non-null currentConfig, the new node gets
		// the default value and is attached under currentConfig; this is also how the recursion
		// below builds nested instances.
		Config configDscConfig = new Config();
		configDscConfig.setKey(configDescription.getKey());
		if (currentConfig != null) {
			configDscConfig.setValue(configDescription.getDefaultValue());
			if (configDescription.hasMultipleInstances()) {
				// multiple instance nodes use the description key as id
				configDscConfig.setId(configDescription.getKey());
			}
			currentConfig.addChild(configDscConfig);
		}
		// A detached single-instance root gets the last key segment as its id. Key /Users/Settings
		// gives id Settings.
		if (!configDescription.hasMultipleInstances() && currentConfig == null) {
			configDscConfig.setId(getConfigDescriptionLastPath(configDescription.getKey()));
		}
		// Table descriptions get no child configs; their rows are separate instances.
		if (configDescription.isTableConfigDescription()) {
			return configDscConfig;
		}
		// two loops because one for nodes with children another for child nodes
		Set<ConfigDescription> configLeaves = new LinkedHashSet<>();
		// Multi-instance children that have children become nested default configs through
		// recursion. All other children are collected, in description order, as leaf values.
		for (int i = 0; i < configDescription.getChildCount(); i++) {
			ConfigDescription thisCd = configDescription.getChild(i);
			if (thisCd.hasChildren() && thisCd.hasMultipleInstances()) {
				ConfigHelper.getDefaultConfig(configDscConfig, thisCd);
			} else {
				configLeaves.add(thisCd);
			}
		}
		for (ConfigDescription cd : configLeaves) {
			// check for permissions when in edit mode. In ADD mode, this would be null, so use defaults
			boolean shouldUpdateChild = true;
			// In edit mode, an existing child the user may not MODIFY is carried over unchanged
			// instead of being reset to the default. In add mode, currentConfig is null and every
			// leaf gets the default.
			if (currentConfig != null) {
				Config childConfig = currentConfig.getChild(cd.getKey());
				if (childConfig != null) {
					shouldUpdateChild = ConfigPermissionManager.hasPermission(childConfig, Permissions.PERMISSION.MODIFY);
				}
			}
			if (!shouldUpdateChild && currentConfig != null) {
				configDscConfig.addChild(currentConfig.getChild(cd.getKey()));
				continue;
			}
			Config childConfig = new Config();
			childConfig.setKey(cd.getKey());
			childConfig.setValue(cd.getDefaultValue());
			Object value = childConfig.getValue();
			// Fallbacks for children with no default: Boolean children become false, and List
			// children become a mutable list of the possible values, which is empty when none are
			// declared. Any other type stays null.
			if (value == null) {
				String[] possibleValues = cd.getPossibleValues() != null ? cd.getPossibleValues() : new String[0];
				List<?> valueList = cd.getValueProvider() == null ? new LinkedList() : cd.getValueProvider().getValue();
				if (cd.getType() == Boolean.class) {
					childConfig.setValue(false);
				} else if (List.class.equals(cd.getType())) {
					childConfig.setValue(new LinkedList<>(Arrays.asList(possibleValues)));
				}
			}
			configDscConfig.addChild(childConfig);
		}

		return configDscConfig;
	}

	/**
	 * Returns the name of the config description without the parent info.
	 * 
	 * @param keyPath
	 */
	public static String getConfigDescriptionLastPath(String keyPath) {
		// Returns the text after the last slash; for example, /A/B/C gives C. String.split drops
		// trailing empty strings, so A/B/ also gives B.
		assert keyPath != null;
		String[] raPaths = keyPath.split("/");
		if (StringUtils.nullOrEmpty(raPaths)) {
			throw new RuntimeException("Invalid Config Description Key : " + keyPath);
		}
		return raPaths[raPaths.length - 1];
	}

	/**
	 * Walks up through the parents recursively and fills one shared set, deepest node first, then
	 * reverses it to root-first order and adds a slash after each entry. Traced for child c under
	 * root p: the set fills as c.toString, p.toString, p key, c key. The result is c key/p key/p
	 * text/c text/. Any entry equal to an earlier one is dropped, because the set keeps only its
	 * first occurrence.
	 */
	public static String getUniqueConfigKey(Config childConfig, Set<String> configSet) {
		if (configSet == null) {
			configSet = new LinkedHashSet<>();
		}
		if (childConfig != null) {
			if (childConfig.getParent() != null) {
				configSet.add(childConfig.toString());
				getUniqueConfigKey(childConfig.getParent(), configSet);
			}
			configSet.add(childConfig.toString());
			configSet.add(childConfig.getKey());

		}
		// Reversing the insertion order puts the entries added last, during the unwinding from the
		// root down, at the front.
		String[] arr = configSet.toArray(new String[configSet.size()]);
		CollectionUtils.reverseArray(arr);
		StringBuffer buff = new StringBuffer();
		for (String configKey : arr) {
			buff.append(configKey + "/");
		}
		return buff.toString();

	}

	/**
	 * Follows the config parent chain and the description parent chain in lockstep, and stops when
	 * the description has no parent. Multi-instance levels contribute the instance text and
	 * single-instance levels contribute the description's display name. Entries are then reversed
	 * and joined with slashes, as in getUniqueConfigKey.
	 */
	public static String getConfigDisplayKey(Config childConfig, ConfigDescription childCd, Set<String> configSet) {
		if (configSet == null) {
			configSet = new LinkedHashSet<>();
		}
		if (childConfig != null) {
			if (childCd != null && childCd.getParent() != null) {
				if (childCd.hasMultipleInstances()) {
					configSet.add(childConfig.toString());
				} else {
					configSet.add(ConfigNodeUtil.getDisplayName(childCd));
				}
				getConfigDisplayKey(childConfig.getParent(), childCd.getParent(), configSet);
			}
			if (childCd != null && childCd.hasMultipleInstances()) {
				configSet.add(childConfig.toString());
			}
			else
				configSet.add(childCd != null ? ConfigNodeUtil.getDisplayName(childCd) : childConfig.getKey());
			configSet.add(childCd != null ? ConfigNodeUtil.getDisplayName(childCd) : childConfig.getKey());

		}
		String[] arr = configSet.toArray(new String[configSet.size()]);
		CollectionUtils.reverseArray(arr);
		StringBuffer buff = new StringBuffer();
		for (String configKey : arr) {
			buff.append(configKey + "/");
		}
		return buff.toString();

	}

	/**
	 * Exports the configs to the given file.
	 * 
	 * @param configs
	 * @param configDesc
	 * @param filePath
	 * @param shouldWriteHeader
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void exportConfig(Set<Config> configs, ConfigDescription configDesc, final String filePath, boolean shouldWriteHeader) throws Exception {
		// Takes its formatter from DefaultConfigImporter, so the exported columns match what the
		// importer reads back.
		RecordFormatter recordFormatter = DefaultConfigImporter.getRecordFormatter(configDesc, null);
		recordFormatter.setDelimitLastField(false);
		// Rows are collected in a HashSet. Their order in the file is not the order of configs,
		// and rows whose maps are equal collapse into one.
		Set<Map> rowObjects = new HashSet<>();
		for (Config config : configs) {
			Map rowObject = new HashMap<>();
			// Each row holds the instance id under Id plus one entry per child key and value;
			// grandchildren are not flattened.
			rowObject.put("Id", config.getId());
			for (Config childConfig : config.getChildren()) {
				rowObject.put(childConfig.getKey(), childConfig.getValue());
			}
			rowObjects.add(rowObject);
		}

		// An empty string header argument asks for a header row, while null asks for none.
		Util.writeFile(filePath, rowObjects, recordFormatter, null, shouldWriteHeader ? "" : null);
	}

	public static Map<String, ConfigDescription> getMultiInstanceConfigDescriptions(ConfigDescription parent) {
		return getMultiInstanceConfigDescriptions(parent, false);
	}

	/**
	 * Gets a ConfigDescription parent then returns the key, paired with the ConfigDescription child if the child is a multiple instance ConfigDescription.
	 * 
	 * @param parent
	 *            the ConfigDescription parent
	 * @return a map containing the key ,paired with the ConfigDescription
	 */
	public static Map<String, ConfigDescription> getMultiInstanceConfigDescriptions(ConfigDescription parent, boolean recurssive) {
		// LinkedHashMap keeps the order of the children. With recursion on, the method descends
		// into every child that has children, whether or not that child is multi-instance, and
		// merges the nested results. An equal key found deeper overwrites the earlier entry. A
		// null parent gives an empty map.
		Map<String, ConfigDescription> map = new LinkedHashMap<>();
		if (parent == null) {
			return map;
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
			ConfigDescription cd = parent.getChild(i);
			if (cd.hasMultipleInstances()) {
				map.put(cd.getKey(), cd);
			}
			if (recurssive && cd.hasChildren()) {
				map.putAll(getMultiInstanceConfigDescriptions(cd, recurssive));
			}
		}
		return map;
	}

	public static Set<Config> getMultiInstanceConfigs(Config parent, Collection<String> multipleInstanceKeys) {
		return getMultiInstanceConfigs(parent, multipleInstanceKeys, false);
	}

	/**
	 * Gets the child configs whose keys are in the given multiple instance keys.
	 * 
	 * @param parent
	 *            the config parent
	 * @return a set containing the matching configs
	 */
	public static Set<Config> getMultiInstanceConfigs(Config parent, Collection<String> multipleInstanceKeys, boolean recurssive) {
		// The parent must not be null. Keys are matched exactly against multipleInstanceKeys, and
		// with recursion on, the method descends into every child that has children, matched or
		// not.
		Set<Config> configSet = new LinkedHashSet<>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			Config config = parent.getChild(i);
			if (multipleInstanceKeys.contains(config.getKey())) {
				configSet.add(config);
			}
			if (recurssive && config.hasChildren()) {
				configSet.addAll(getMultiInstanceConfigs(config, multipleInstanceKeys, recurssive));
			}
		}
		return configSet;
	}


	/**
	 * Returns auto generated id for the given key depending on the number of existing children starting with it. It is left to developer to pass the correct
	 * parent depending on requirement. Display names can repeat, so passing String because this method can be used to generate ID's based on both key and
	 * Display Name.
	 * 
	 * @param parentConfig
	 * @param key
	 */
	public static String getAutoGeneratedConfigID(Config parentConfig, String key) {
		// holds ids already used under the parent
		List<String> existingList = new ArrayList<>();
		// Counts the children whose id, or key when the id is null, starts with key, then adds
		// one. With children Rule(1) and Rule(2), the result is Rule(3). The match is a prefix
		// test, so a sibling such as Rules(1) is counted as well.
		for (int i = 0; i < parentConfig.getChildCount(); i++) {
			Config childConfig = parentConfig.getChild(i);
			String name = childConfig.getId() != null ? childConfig.getId() : childConfig.getKey();
			if (name.startsWith(key)) {
				existingList.add(name);
			}
		}
		return key + "(" + (existingList.size() + 1) + ")";
	}

	/**
	 * An override set through setCurrentUser wins. Otherwise the connection's profile supplies the
	 * sub id, and testUser is returned when there is no profile.
	 */
	public static String getCurrentUser() {
		if (currentUser != null)
			return currentUser;
		String user = "testUser";
		UserProfile userProfile = ZConnection.getInstance().getUserProfile();
		if (userProfile != null) {
			user = userProfile.getSubId();
		}
		return user;
	}

	public static void setCurrentUser(String currentUser) {
		ConfigHelper.currentUser = currentUser;
	}

	/**
	 * Returns auto generated id for the given Config depending on the number of siblings starting with its key.
	 * 
	 * @param config
	 */
	public static String getAutoGeneratedConfigID(Config config) {
		// The config must already have a parent. The count is used as it is, with no one added, so
		// two matching siblings give Key(2), unlike the overload above.
		List<String> existingList = new ArrayList<>();
		Config parentNode = config.getParent();
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			Config childConfig = parentNode.getChild(i);
			String name = childConfig.getId() != null ? childConfig.getId() : childConfig.getKey();
			if (name.startsWith(config.getKey())) {
				existingList.add(name);
			}
		}
		return config.getKey() + "(" + existingList.size() + ")";
	}

	public static String getXmlString(Config config) throws Exception {
		// Each call builds the same XStream setup, so this text can be read back by
		// getConfig(String).
		XStream xs = getXmlStream();
		return xs.toXML(config);
	}

	public static void writeXML(Config config, String fileNameWithPath) throws Exception {
		XStream xs = getXmlStream();

		// Try-with-resources closes the writer before the save is logged, so the file is complete
		// when the log line appears.
		try (FileWriter writer = new FileWriter(fileNameWithPath)) {
			xs.toXML(config, writer);
		}
		Log.info(ConfigHelper.class.getName(), "writeXML", config + " saved at " + fileNameWithPath);
	}

	public static Config getConfig(String xmlString) throws Exception {
		XStream xs = getXmlStream();
		// The cast assumes the XML root maps to Config; any other root type throws
		// ClassCastException.
		return (Config) xs.fromXML(xmlString);
	}

	public static Config getConfig(File xmlFile) throws Exception {
		XStream xs = getXmlStream();
		try (FileReader reader = new FileReader(xmlFile)) {
			return (Config) xs.fromXML(reader);
		}
	}

	/**
	 * Unwraps exactly one level of reflection wrapping, such as the one Method.invoke adds in
	 * populateObject. Any other exception is returned as it was given.
	 */
	public static Throwable getUnderlyingException(Exception e) {
		if (e instanceof InvocationTargetException) {
			InvocationTargetException ti = (InvocationTargetException) e;
			return ti.getTargetException();
		} else {
			return e;
		}
	}

	/**
	 * Writing and reading must share this exact setup; changing an alias or attribute makes XML
	 * written before the change unreadable. Absolute XPath references make repeated objects, such
	 * as parent links, appear as references instead of copies. The implicit collection writes
	 * child configs directly as nested elements, with no wrapper element.
	 */
	private static XStream getXmlStream() {
		XStream xs = new com.thoughtworks.xstream.XStream(new DomDriver());
		xs.setMode(XStream.XPATH_ABSOLUTE_REFERENCES);
		xs.alias("config", Config.class);
		xs.aliasPackage("config", "com.aldavio.configuration");
		xs.addImplicitCollection(Config.class, "children");
		xs.useAttributeFor(Config.class, "userDefined");
		xs.useAttributeFor(Config.class, "key");
		xs.useAttributeFor(Config.class, "parent");
		xs.useAttributeFor(Config.class, "id");
		return xs;
	}

	/**
	 * Each call draws a fresh random salt and IV, so encrypting the same text twice gives
	 * different output. The output is Base64 ciphertext, Base64 salt and Base64 IV, joined by
	 * DELIMITER. If any step throws, the error is logged and nothing is added to the joiner, so an
	 * empty string is returned.
	 */
	public static String encrypt(String str) throws Exception {
		StringJoiner joiner = new StringJoiner(DELIMITER);
		byte[] salt = new byte[8];
		int AES_KEYLENGTH = 128;
		byte[] iv = new byte[AES_KEYLENGTH / 8]; // sent in plaintext with the encrypted data so it can be decrypted later
		// Must equal the iteration count in decrypt, or the key derived there differs and
		// decryption fails.
		int iterationCount = 19;
		try {
			// Asks for a specific provider; if it is unavailable, getInstance throws and the catch
			// below handles it.
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
			secureRandom.nextBytes(salt);
			secureRandom.nextBytes(iv);
			KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
			// Derives an AES-128 key from the passphrase through HMAC-SHA256 key derivation, and
			// the cipher below uses the same algorithm name.
			SecretKey key = SecretKeyFactory.getInstance("PBEWithHmacSHA256AndAES_128").generateSecret(keySpec);
			Cipher ecipher = Cipher.getInstance(key.getAlgorithm());
			// Prepare the parameter to the ciphers
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount, new IvParameterSpec(iv));

			ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			// Encrypt
			byte[] utf8 = str.getBytes("UTF8");
			byte[] enc = ecipher.doFinal(utf8);

			// Encode bytes to base64 to get a string
			String encodedString = Base64.encode(enc);
			String saltToBeSent = Base64.encode(salt);
			String ivToBeSent = Base64.encode(iv);
			joiner.add(encodedString).add(saltToBeSent).add(ivToBeSent);
		} catch (Exception e) {
			Log.error(ConfigHelper.class.getName(), "encrypt", "Encryption failed because of exception : ", e);
		}
		return joiner.toString();
	}

	public static String decrypt(String str) throws Exception {
		try {

			// Expects exactly the three parts that encrypt wrote. A legacy value contains no
			// DELIMITER, so the split gives one element, reading index 1 throws, and control goes
			// to the legacy path.
			String encryptDetails[] = str.split(DELIMITER);
			String stringToBeEncrypted = encryptDetails[0];
			String saltToBeUsed = encryptDetails[1];
			String ivToBeUsed = encryptDetails[2];

			byte[] salt = Base64.decode(saltToBeUsed);
			byte[] iv = Base64.decode(ivToBeUsed);

			int iterationCount = 19;
			// Rebuilds the key from the stored salt and the fixed count of 19; both must match
			// what encrypt used.
			KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
			SecretKey key = SecretKeyFactory.getInstance("PBEWithHmacSHA256AndAES_128").generateSecret(keySpec);
			Cipher dcipher = Cipher.getInstance(key.getAlgorithm());
			// Prepare the parameter to the ciphers
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount, new IvParameterSpec(iv));

			// Decrypt
			dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			byte[] dec = Base64.decode(stringToBeEncrypted);
			byte[] utf8 = dcipher.doFinal(dec);
			return new String(utf8, "UTF8");

		} catch (ArrayIndexOutOfBoundsException ai_ex) {
			Log.error(ConfigHelper.class.getName(), "decrypt", "Decryption failed, hence moving to old decryption mechanism.");

			return decryptWithDES(str);

		} catch (Exception e) {
			Log.error(ConfigHelper.class.getName(), "decrypt", "Decryption failed because of below exception, hence moving to old decryption mechanism.", e);
			return decryptWithDES(str);
		}
	}

	/**
	 * The whole input string is treated as Base64 ciphertext with no salt or IV parts.
	 */
	private static String decryptWithDES(String str) throws Exception {

		// The cipher is initialised once for decryption; doFinal resets it afterwards, so later
		// calls can reuse it.
		if (oldDcipher == null) {

			try {
				int iterationCount = 19;
				KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), oldSalt, iterationCount);
				SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
				oldDcipher = Cipher.getInstance(key.getAlgorithm());

				// Prepare the parameter to the ciphers
				AlgorithmParameterSpec paramSpec = new PBEParameterSpec(oldSalt, iterationCount);

				// Decrypt
				oldDcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

			} catch (Exception e) {
				Log.error(ConfigHelper.class.getName(), "decryptWithDES", e.getMessage(), e);
			}
		}

		byte[] dec = Base64.decode(str);

		byte[] utf8 = oldDcipher.doFinal(dec);
		return new String(utf8, "UTF8");

	}

	/**
	 * compares the config1 with config2, if all the child keys of config1 have same values of the corresponding child keys in config2. returns false, if different.
	 * 
	 * @param config1
	 * @param config2
	 */
	public static boolean isEqual(Config config1, Config config2) {
		return isEqual(config1, config2, false);
	}

	/**
	 * compares the config1 with config2, if all the child keys of config1 have same values of the corresponding child keys in config2. returns false, if different.
	 * 
	 * @param config1
	 * @param config2
	 * @param ignoreChildSizeDiff
	 */
	public static boolean isEqual(Config config1, Config config2, boolean ignoreChildSizeDiff) {
		// A null config is treated as having no children.
		List<Config> config1List = config1 == null ? Collections.EMPTY_LIST : config1.getChildren();
		List<Config> config2List = config2 == null ? Collections.EMPTY_LIST : config2.getChildren();
		// Children are matched by key. Unless the flag is set, the two child counts must be equal.
		if (config1List.size() != config2List.size() && !ignoreChildSizeDiff) {
			return false;
		}
		// Only config1's children are walked. With ignoreChildSizeDiff set, children that exist
		// only in config2 are never looked at.
		for (Config config1Child : config1List) {
			if (config1Child == null) {
				continue;
			}
			Config config2Child = config2.getChild(config1Child.getKey());
			if (config2Child == null) {
				if (!ignoreChildSizeDiff) {
					return false;
				}
				continue;
			}
			// Only the direct values are compared, with null-safe equals; grandchildren are not
			// compared.
			Object value1 = config1Child.getValue();
			Object value2 = config2Child.getValue();

			if (ObjectUtils.equals(value1, value2)) {
				continue;
			}
			// A null value matches an empty one on the other side. For example, null equals an
			// empty string, false, an empty collection or a Config with an empty id. Two different
			// non-null values always make the configs unequal.
			if (value1 == null) {
				if (validateForEmptyValues(value2)) {
					continue;
				}
				return false;
			}
			if (value2 == null) {
				if (validateForEmptyValues(value1)) {
					continue;
				}
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns true for values that count as empty: a String that StringUtils.nullOrEmpty rejects,
	 * an empty Collection, a Number with empty text, Boolean false, or a Config with an empty id.
	 * Any other object gives false, and so does a non-empty value of the listed types.
	 */
	private static boolean validateForEmptyValues(Object value) {
		if (value instanceof String) {
			if (StringUtils.nullOrEmpty(value.toString())) {
				return true;
			}
		} else if (value instanceof Collection) {
			if (CollectionUtils.isEmpty((Collection) value)) {
				return true;
			}
		} else if (value instanceof Number) {
			if (StringUtils.nullOrEmpty(value.toString())) {
				return true;
			}
		} else if (value instanceof Boolean) {
			// Boolean false counts as empty and true does not, so null against false counts as no
			// change.
			return !Boolean.valueOf(value.toString());
		} else if (value instanceof Config) {
			if (StringUtils.nullOrEmpty(((Config) value).getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks for modified nodes in subtree, which are not committed to DB. Doesn't check for validations, call that seperately.
	 * 
	 * @param configDescription
	 * @param nodeName
	 * @return true, if there are modifications in DB when compared to GUI
	 */
	public static boolean areChildsModified(ConfigDescription configDescription, String nodeName) {
		return areChildsModified(configDescription, null, nodeName);
	}

	/**
	 * Checks for modified nodes in subtree, which are not committed to DB. Doesn't check for validations, call that seperately.
	 * 
	 * @param configDescription
	 * @param nodeName
	 * @return true, if there are modifications in DB when compared to GUI
	 */
	public static boolean areChildsModified(ConfigDescription configDescription, String instance, String nodeName) {
		// Uses the GUI copies stored for the description key; a null lookup means there is nothing
		// to compare, and false is returned.
		Set<Config> configs = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigKey(configDescription.getKey());
		if (configs == null) {
			return false;
		}
		// Global descriptions are narrowed to the instances under the Users or Groups node, and
		// when an instance is given, to that single user or group.
		if (configDescription.isGlobal() || configDescription.isMultiInstanceGlobal()) {
			configs = getConfigsUnderGivenNode(nodeName, instance, configs);
		}
		for (Config childConfig : configs) {
			if (childConfig == null) {
				continue;
			}
			// Each GUI copy is looked up in the database collection under the same key. A missing
			// database entry means the config is new; otherwise the values are compared, ignoring
			// differences in child count.
			Config dbConfig = (Config) ConfigCollectionManager.getInstance().getConfigCollection().lookupByKey(ConfigCollection.makeKey(childConfig));
			if (dbConfig == null) {
				return true;
			}
			if (!isEqual(childConfig, dbConfig, true)) {
				return true;
			}
		}
		return false;
	}

	public static String getAppletClasspath(String defaultJars) {
		return ConfigAppletProcessUtil.getAppletClasspath(defaultJars);
	}

	public static boolean areConfigsUncommitted() {
		ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();

		// Each description is checked inside its own try, so a failure is logged and the scan goes
		// on with the next description.
		for (Iterator it = cdCollection.iterator(); it.hasNext();) {
			try {
				ConfigDescription cd = (ConfigDescription) it.next();

				// check only for multiple instance nodes
				if (cd == null || !cd.hasMultipleInstances()) {
					continue;
				}

				if (!getUncommittedConfigs(cd.getKey()).isEmpty()) {
					return true;
				}

			} catch (Exception e) {
				Log.logException(5, e);
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * A GUI config absent from the database set is new. A present one is fetched by its key and id
	 * and compared, ignoring differences in child count. The result is empty when either lookup
	 * returns null.
	 */
	private static Set<Config> getUncommittedConfigs(String configDescriptionKey) {
		Set<Config> uncommittedConfigs = new HashSet<>();

		ConfigCollection configDBCollection = ConfigCollectionManager.getInstance().getConfigCollection();
		Set<Config> currentDBConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(configDescriptionKey);
		ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();

		Set<Config> currentGUIConfigs = configCollection.lookupByConfigKey(configDescriptionKey);

		if (currentDBConfigs == null || currentGUIConfigs == null)
			return uncommittedConfigs;

		for (Config config : currentGUIConfigs) {

			if (config == null)
				continue;

			if (currentDBConfigs.contains(config)) {
				// Now compare values

				Config dbConfig = configDBCollection.lookupByConfigPath(new ConfigPath(configDescriptionKey, config.getId()));
				if (!isEqual(config, dbConfig, true)) {
					uncommittedConfigs.add(config);
				}
			} else {
				// this is a new gui config which is not added to DB
				uncommittedConfigs.add(config);
			}

		}

		return uncommittedConfigs;
	}

	/**
	 * Creates a config from a valid ConfigDescription object.
	 * 
	 * @param <T>
	 * @param cd
	 *            ConfigDescription object, if it has multiple instances, instanceName cannot be null
	 * @param t
	 *            object containing the attributes of the ConfigDescription
	 * @param instanceName
	 *            can be null for configs without multiple instances
	 * @throws Exception
	 */
	public static <T> Config createConfig(ConfigDescription cd, T t, String instanceName) throws Exception {
		// Builds a config from a bean through reflection: each child description's variable name
		// gives a getter on t, and the getter's result becomes the child value.
		if (cd == null || cd.getKey() == null) {
			throw new Exception("ConfigDescription object passed is null");
		}

		Config config = new Config();
		// A multi-instance description requires a non-empty instance name, which becomes the id.
		// Single-instance configs get no id.
		if (cd.hasMultipleInstances()) {
			if (StringUtils.nullOrEmpty(instanceName)) {
				throw new Exception("Instance Name cannot be empty.");
			}
			config.setId(instanceName);
		}
		config.setKey(cd.getKey());
		for (int i = 0; i < cd.getChildCount(); i++) {
			ConfigDescription childCd = cd.getChild(i);
			if (childCd != null) {
				boolean isBoolean = false;
				Config childConfig = new Config();
				String key = childCd.getKey();
				childConfig.setKey(key);
				Class type = childCd.getType();
				// Boolean and boolean types use an is-prefixed getter; for example, variable
				// enabled gives isEnabled.
				if (type == boolean.class || type == Boolean.class) {
					isBoolean = true;
				}
				try {
					childConfig.setValue(t.getClass().getMethod(getGettorMethodName(childCd.getVariableName(), isBoolean)).invoke(t));
				} catch (Exception e) {
					Log.logException(5, "Unable to set value for : " + key + " in : " + config.getId(), e);

				}
				config.addChild(childConfig);
			}
		}
		return config;
	}

	/**
	 * Populate an object from a valid config object
	 * 
	 * @param <T>
	 * @param config
	 *            Config object, cannot be null
	 * @param configDescription
	 *            ConfigDescription object, cannot be null
	 * @param t
	 *            object whose values are to be populated
	 * @throws Exception
	 */
	public static <T> T populateObject(Config config, ConfigDescription configDescription, T t) throws Exception {
		// Mirror of createConfig: for each child description, a value is taken from the config, or
		// else from the description default, and passed to t's setter.
		if (configDescription == null || configDescription.getKey() == null) {
			throw new Exception("ConfigDescription object passed is null");
		}
		if (config == null) {
			throw new Exception("Config object passed is null.");
		}
		for (int i = 0; i < configDescription.getChildCount(); i++) {
			ConfigDescription cd = configDescription.getChild(i);

			String key = cd.getKey();

			Config childConfig = config.getChild(key);

			Object value = null;
			// When the config lacks the child, the description default is used. When there is no
			// default either, the setter is skipped and t keeps its current field value.
			if (childConfig == null) {
				Object defaultValue = cd.getDefaultValue();
				if (defaultValue == null) {
					Log.info(ConfigHelper.class.getName(), "populteObject", "Value not set for : " + key + " for : " + config.getId());
					continue;
				}
				Log.info(ConfigHelper.class.getName(), "populteObject", "Defaulting value for : " + key + " for : " + config.getId());
				value = defaultValue;
			} else {
				value = childConfig.getValue();
			}
			Class<?> type = cd.getType();
			if (type == null) {
				throw new Exception("Type is not defined for key: " + key + " in the config description: " + configDescription.getKey());
			}
			// getMethod matches parameter types exactly, so t's setter must declare exactly the
			// description's type. A Boolean type does not find a setter that takes a primitive
			// boolean. An exception thrown inside the setter arrives wrapped in
			// InvocationTargetException.
			t.getClass().getMethod(getSettorMethodName(cd.getVariableName()), type).invoke(t, value);
		}

		return t;
	}

	public static Object createObject(Config config, ConfigDescription configDescription) throws Exception {
		Class<?> clazz = configDescription.getType();
		if (clazz == null) {
			throw new Exception("Type not set for Config Description " + ConfigNodeUtil.getDisplayName(configDescription));
		}
		// Class.newInstance needs an accessible no-argument constructor on the description's type.
		return populateObject(config, configDescription, clazz.newInstance());
	}

	/**
	 * Turns the first character to upper case and adds set; for example, count gives setCount.
	 */
	private static String getSettorMethodName(String variableName) {
		String first = new String(new char[] { variableName.trim().charAt(0) });
		variableName = variableName.replaceFirst(first, first.toUpperCase());
		return "set" + variableName;
	}

	/**
	 * Same transformation as the setter name, with is for booleans and get otherwise. For example,
	 * active gives isActive or getActive.
	 */
	private static String getGettorMethodName(String variableName, boolean isBoolean) {
		String first = new String(new char[] { variableName.trim().charAt(0) });
		variableName = variableName.replaceFirst(first, first.toUpperCase());
		if (isBoolean) {
			return "is" + variableName;
		}
		return "get" + variableName;
	}

	/**
	 * Get the path of SSL keystore file.
	 */
	public static String getSSLKeyStoreFile() {
		// An explicit SSL_KEY_STORE_FILE property wins. Otherwise the path is built under the Root
		// property, or under C:\Aldavio when Root is unset. With Root=/opt/app on Unix, the result
		// is /opt/app/conf/ssl/rmi_jms_ssl_keystore.
		return System.getProperty("SSL_KEY_STORE_FILE", System.getProperty("Root", "C:" + File.separator + "Aldavio") + File.separator + "conf" + File.separator + "ssl" + File.separator + "rmi_jms_ssl_keystore");
	}

	/**
	 * Get the password of SSL keystore.
	 */
	public static String getSSLKeyStorePassword() {
		// Returns null when the property is not set; there is no default.
		return System.getProperty("SSL_KEY_STORE_PASSWORD");
	}

	/**
	 * Builds the config class path from the hotfix, external and client jar lists.
	 */
	public static void setConfigClasspath() {
		// Runs only once: an existing config classpath property is kept, and the method returns
		// early.
		String existingConfigClasspath = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue());
		if (existingConfigClasspath != null) {
			Log.info("ConfigHelper", "SetConfigClasspath", "Config Classpath already set :  " + existingConfigClasspath);
			return;
		}
		StringBuffer configClassPath = new StringBuffer("");

		String hotfixPath = getJarsPath(System.getProperty("hotfixjarlist"));
		String externalPath = getJarsPath(System.getProperty("externaljarlist"));
		String clientPath = getJarsPath(System.getProperty("clientjarlist"));

		// Each part is also published on its own, so a consumer can read one part without parsing
		// the combined value.
		System.setProperty("hotfix.class.path", hotfixPath.toString());
		System.setProperty("clientwar.class.path", clientPath.toString());
		System.setProperty("externals.class.path", externalPath.toString());

		// Joins the parts in the order hotfix, external, client, with a separator after each. On
		// Unix this gives h.jar:e.jar:c.jar:. An empty part leaves two separators next to each
		// other.
		configClassPath.append(hotfixPath.toString());
		configClassPath.append(File.pathSeparator);
		configClassPath.append(externalPath.toString());
		configClassPath.append(File.pathSeparator);
		configClassPath.append(clientPath.toString());
		configClassPath.append(File.pathSeparator);		

		Log.info("ConfigHelper", "SetConfigClasspath", "Config Class path  :" + configClassPath);
		System.setProperty(ConfigConstants.SYSTEM_PROPERTY.CONFIG_CLASS_PATH.getValue(), configClassPath.toString());

	}

	/**
	 * Turns a comma-separated list into a path string, and whitespace around the commas is dropped
	 * by the split pattern. A missing entry is skipped. A directory entry is added as a URL path,
	 * in which a space becomes %20. A file entry is read as a list with one path per line.
	 */
	private static String getJarsPath(String lJarListsString) {
		StringBuffer classPath = new StringBuffer();

		if (lJarListsString == null) {
			return "";
		}

		String[] lJarListsArray = lJarListsString.split("\\s*,\\s*");
		for (String lString : lJarListsArray) {
			try {
				File lFile = new File(lString);
				if (lFile.exists()) {
					if (lFile.isDirectory()) {
						String filePath = lFile.toURI().toURL().getPath();
						if (StringUtils.notNullOrEmpty(classPath.toString())) {
							classPath.append(File.pathSeparator);
						}
						classPath.append(filePath);
					} else {
						File lParent = null;
						BufferedReader lBufferedReader = null;
						InputStreamReader lInputStreamReader = null;
						FileInputStream lFileInputStream = null;
						String lListElementString = null;
						try {
							lBufferedReader = new BufferedReader(lInputStreamReader = new InputStreamReader(lFileInputStream = new FileInputStream(lFile)));
							// In a list file, a line naming an existing jar file is added. A line
							// naming a directory becomes the base for later lines that do not
							// exist as written. With lines /opt/lib and then a.jar, the second
							// line resolves to /opt/lib/a.jar when a.jar is not found on its own.
							while ((lListElementString = lBufferedReader.readLine()) != null) {
								File lListElementFile = new File(lListElementString);

								if (!lListElementFile.exists() && lParent != null) {
									lListElementFile = new File(lParent, lListElementString);
								}

								if (lListElementFile.exists()) {
									if (lListElementFile.isFile()) {
										String filePath = lListElementFile.toURI().toURL().getPath();
										// A separator goes in only between entries, so the result
										// has no leading or trailing separator.
										if (StringUtils.notNullOrEmpty(classPath.toString())) {
											classPath.append(File.pathSeparator);
										}
										classPath.append(filePath);
									} else if (lListElementFile.isDirectory()) {
										lParent = lListElementFile;
									}
								}
							}
						} finally {
							if (lBufferedReader != null) {
								try {
									lBufferedReader.close();
								} catch (IOException e) {
									Log.logException(5, e);
								} finally {
									lBufferedReader = null;
								}
							}
							if (lInputStreamReader != null) {
								try {
									lInputStreamReader.close();
								} catch (IOException e) {
									Log.logException(5, e);
								} finally {
									lInputStreamReader = null;
								}
							}
							if (lFileInputStream != null) {
								try {
									lFileInputStream.close();
								} catch (IOException e) {
									Log.logException(5, e);
								} finally {
									lFileInputStream = null;
								}
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				Log.logException(5, e);
			} catch (FileNotFoundException e) {
				Log.logException(5, e);
			} catch (IOException e) {
				Log.logException(5, e);
			}

		}
		return classPath.toString();
	}

	public static Map<String, IColumnValue> getIColumnValueMap(ConfigDescription cd) {
		Map<String, IColumnValue> columnValueMap = new HashMap<>();
		// The Name column shows the instance id.
		columnValueMap.put("Name", new IColumnValue() {
			@Override
			public Object getValue(Config config) {
				return config.getId();
			}

		});

		// The Assignees column appears only for assignable descriptions. It looks up the assigned
		// users on each call, using the config's key and id. The map is a HashMap, so column order
		// is not fixed.
		if (!cd.getAssignability().equals(ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE)) {
			columnValueMap.put("Assignees", new IColumnValue() {
				@Override
				public Object getValue(Config config) {
					return ConfigCollectionManager.getInstance().getAssignedUsers(new ConfigPath(config.getKey(), config.getId()));
				}

			});
		}
		return columnValueMap;
	}

	/**
	 * Null until setUserRoles runs or until isSuperAdmin or isAldavioAdmin first fills it.
	 */
	private static List<String> userRoles;

	// when set, returned by getCurrentUser instead of the connection's user
	private static String currentUser = null;

	/**
	 * The first call caches the result of getUserRoles. Later changes to the profile are not seen
	 * until setUserRoles replaces the cache. The session user named aldavio, compared ignoring
	 * case, passes whatever roles are cached.
	 */
	public static boolean isSuperAdmin() {

		if (userRoles == null)
			userRoles = getUserRoles();

		return userRoles.contains(RolesManager.DefaultRoles.SUPER_ADMIN_ROLE.getName()) || "aldavio".equalsIgnoreCase(ConfigManagerStartup.getInstance().getSessionUser());

	}

	public static boolean isAldavioAdmin() {

		if (userRoles == null)
			userRoles = getUserRoles();

		// Either the admin role or the super admin role is enough.
		return userRoles.contains(RolesManager.DefaultRoles.ADMIN_ROLE.getName()) || userRoles.contains(RolesManager.DefaultRoles.SUPER_ADMIN_ROLE.getName()) || "aldavio".equalsIgnoreCase(ConfigManagerStartup.getInstance().getSessionUser());
	}

	public static boolean allowedAdminOperationsEdit(String role) {
		if (role == null) {
			return false;
		}

		// Only an exact, case-sensitive match with the super admin role name qualifies; null gives
		// false.
		return (role.equals(RolesManager.DefaultRoles.SUPER_ADMIN_ROLE.getName()));
	}

	
	/**
	 * For Webstart or Applet returns the stored roles. Otherwise a client returns the roles from the ZConnection, and others the stored roles, if any.
	 */
	public static List<String> getUserRoles() {
		// Webstart and applet processes return a copy of the roles stored by setUserRoles, so that
		// method must have run first.
		if (ConfigManagerProcess.isWebstart() || ConfigManagerProcess.isApplet()) {
			return new ArrayList<>(userRoles);
		}

		// Client processes read the roles from the connection's profile on every call, not from
		// the cache.
		if (AldavioProcess.getInstance().isClient()) {
			List<Role> roleList = ZConnection.getInstance().getUserProfile().getRoles();
			List<String> roles = new ArrayList<>();
			for (Role r : roleList) {
				roles.add(r.getName());
			}

			return roles;
		}

		// Any other process returns a copy of the stored roles, or an empty list when none were
		// set.
		if (userRoles != null)
			return new ArrayList<>(userRoles);
		else
			return new ArrayList<>();
	}

	/**
	 * Returns true only when the user answers Yes. With neither configs nor failed configs, an
	 * error is shown. With only failed configs, an information dialog is shown. In both of these
	 * cases the result is false and no question is asked.
	 */
	public static boolean userConfirmsAction(Set<Config> configs, Set<String> failedConfigs, String configType, String action, Component parent) {
		// Drops the first character of configType, so /Users is shown as Users.
		if (configType != null) {
			configType = configType.substring(1);
		}
		JPanel deletePanel = new JPanel();
		action = action.toLowerCase();
		String newline = System.getProperty("line.separator");
		JPanel panel1 = null;
		if (configs != null && !configs.isEmpty()) {
			JLabel label1 = new JLabel("Attempting to " + action + " " + configType + " Config(s): " + configs.size());
			// Delete shows the configs grouped by description, with dependency markers from
			// getDeletePanel. Other actions show a numbered list of ids.
			if (action.equalsIgnoreCase("delete")) {
				label1 = new JLabel("Attempting to " + action + " Config(s): " + configs.size());
			}
			JTextArea textArea1 = new JTextArea();
			textArea1.setEditable(false);
			textArea1.setHighlighter(null);
			int count = 1;

			if (!action.equalsIgnoreCase("delete")) {
				for (Config config : configs) {
					textArea1.append(count++ + ". ");
					textArea1.append(config.getId());
					textArea1.append(newline);
				}
			} else {
				deletePanel = getDeletePanel(configs, label1);
			}
			textArea1.setCaretPosition(0);
			JScrollPane scrollPane1 = new JScrollPane(deletePanel);
			// The scroll pane's view is replaced here, so for actions other than delete it shows
			// the text area instead of the panel it was built with.
			if (action.equalsIgnoreCase("delete")) {
				scrollPane1.setViewportView(deletePanel);
			} else {
				scrollPane1.setViewportView(textArea1);
			}
			scrollPane1.setPreferredSize(new Dimension(400, 80));
			scrollPane1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			panel1 = new JPanel(new BorderLayout());
			panel1.add(label1, BorderLayout.NORTH);
			panel1.add(scrollPane1, BorderLayout.CENTER);
		}
		JPanel panel2 = null;
		if (failedConfigs != null && !failedConfigs.isEmpty()) {
			JLabel label2 = new JLabel(action.toUpperCase() + " cannot be performed on below " + configType + " Config(s): " + failedConfigs.size());
			JTextArea textArea2 = new JTextArea();
			textArea2.setEditable(false);
			textArea2.setHighlighter(null);
			for (Iterator iterator = failedConfigs.iterator(); iterator.hasNext();) {
				Object object = iterator.next();
				textArea2.append(object.toString());
				textArea2.append(newline);
			}
			textArea2.setCaretPosition(0);
			JScrollPane scrollPane2 = new JScrollPane(textArea2);
			scrollPane2.setPreferredSize(new Dimension(400, 80));
			scrollPane2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			panel2 = new JPanel(new BorderLayout());
			panel2.add(label2, BorderLayout.NORTH);
			panel2.add(scrollPane2, BorderLayout.CENTER);
		}
		JPanel panel = new JPanel(new BorderLayout());
		if (panel1 != null) {
			panel.add(panel1, BorderLayout.CENTER);
		}
		if (panel2 != null) {
			panel.add(panel2, BorderLayout.SOUTH);
		}
		if (panel1 == null && panel2 == null) {
			String message = "Unable to complete request: ";
			if (action.equalsIgnoreCase("IMPORT")) {
				message += "Invalid import file, specified file does not contain " + configType + " config(s).";
			}
			Log.debug("ConfigHelper", "userConfirmsAction", message);
			UIUtils.showError(message, parent);
			return false;
		}
		if (panel1 == null && panel2 != null) {
			JOptionPane.showMessageDialog(parent, new Object[] { panel, "There are no configs to " + action + "." }, "No config to " + action, JOptionPane.PLAIN_MESSAGE);
			return false;
		}

		String title = null;
		String message = null;

		if (!action.equalsIgnoreCase("delete")) {
			title = action.substring(0, 1).toUpperCase() + action.substring(1) + " " + configType + " Configs?";
			message = "Are you sure you want to " + action + " these " + configType + " configs?";
		} else {
			title = action.substring(0, 1).toUpperCase() + action.substring(1) + " Configs?";
			message = "Are you sure you want to " + action + " these configs?";
		}

		// JOptionPane dialogs are not resizable by default; once the panel sits inside its dialog
		// window, this listener turns resizing on so long lists can be enlarged.
		panel.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				Window window = SwingUtilities.getWindowAncestor(panel);
				if (window instanceof Dialog) {
					Dialog dialog = (Dialog) window;
					if (!dialog.isResizable()) {
						dialog.setResizable(true);
					}
				}
			}
		});
		int userChoice = JOptionPane.showConfirmDialog(parent, new Object[] { panel, message }, title, JOptionPane.YES_NO_OPTION);
		if (userChoice == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	/**
	 * With the debug system property true, the method connects to localhost on port 2150.
	 * Otherwise it uses the first configured host and port.
	 */
	public static IConfigManager lookupServerConfigManager() throws Exception {
		String rmiHost = null;
		int rmiPort = 2150;
		if (BooleanUtils.toBoolean(System.getProperty(ConfigConstants.SYSTEM_PROPERTY.DEBUG.getValue(), ConfigConstants.SYSTEM_PROPERTY.DEBUG.getDefaultValue()))) {
			rmiHost = "localhost";
			rmiPort = 2150;
		} else {
			// only the first configured server is used
			rmiHost = PropertyFile.getInstance().getBasketServerHosts()[0];
			rmiPort = PropertyFile.getInstance().getBasketServerPorts()[0];
		}
		PropertyFile propertyFile = PropertyFile.getInstance();

		// SSL settings are applied to RMIUtil before the registry is fetched, so that connection
		// already uses them.
		if (propertyFile.isRmiSsl()) {
			Log.info("ClientSideRMIJMSDriver", "connectRMI", "RMI SSL enabled.");
			RMIUtil.setRmiSslEnabled(true);
			RMIUtil.setSslKeystore(propertyFile.getSSLKeyStoreFile(), propertyFile.getSSLKeyStorePassword());
		}

		Registry rmiRegistry = RMIUtil.getRegistry(rmiHost, rmiPort);
		// The server must have bound its config manager under the name CONFIG_MANAGER.
		return (IConfigManager) rmiRegistry.lookup("CONFIG_MANAGER");
	}

	/**
	 * Returns the changes of the given config compared to its stored version.
	 * 
	 * @param inputConfig
	 */
	public static ConfigChangeInfo getConfigChangeInfo(Config inputConfig) {

		// The id falls back to the last key segment for single-instance configs; for example, key
		// /Global/Display gives Display.
		String configId;
		if (inputConfig.getId() != null) {
			configId = inputConfig.getId();
		} else if (inputConfig.getKey() != null) {
			configId = getConfigDescriptionLastPath(inputConfig.getKey());
		} else {
			throw new RuntimeException("Config key cannot be null");

		}
		ConfigPath path = new ConfigPath(inputConfig.getKey(), configId);
		Config currentDBConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);

		// Falls back to the collection of configs that have no description before comparing.
		if (currentDBConfig == null) {
			currentDBConfig = ConfigCollectionManager.getInstance().getNonConfigDescriptionCollection().lookupByConfigPath(path);
		}

		return getConfigChangeInfo(inputConfig, currentDBConfig);
	}

	public static ConfigChangeInfo getConfigChangeInfo(Config config, Config currentDBConfig) {
		ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();

		// checkForCd is called with its flag off, so a missing description is fetched remotely
		// only when the database copy is also missing, and the strict check happens in the
		// overload this delegates to.
		ConfigDescription cd = cdCollection.lookupByConfigKey(config.getKey());
		cd = checkForCd(config, currentDBConfig, cd, false);

		return getConfigChangeInfo(config, currentDBConfig, cd);
	}

	public static ConfigChangeInfo getConfigChangeInfo(Config config, ConfigDescription cd) {

		String configId;
		if (config.getId() != null) {
			configId = config.getId();
		} else if (config.getKey() != null) {
			configId = getConfigDescriptionLastPath(config.getKey());
		} else {
			throw new RuntimeException("Config key cannot be null");
		}
		ConfigPath path = new ConfigPath(config.getKey(), configId);
		// Unlike the single-argument overload, this looks only in the main database collection,
		// with no fallback.
		Config currentDBConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);

		return getConfigChangeInfo(config, currentDBConfig, cd);
	}

	/**
	 * Returns the ConfigChangeInfo from the passed config, by matching it with configs from the database.
	 * 
	 * @param config
	 * @param currentDBConfig
	 * @param cd
	 */
	public static ConfigChangeInfo getConfigChangeInfo(Config config, Config currentDBConfig, ConfigDescription cd) {
		Map<String, Config> addedConfigs = new HashMap<>();
		Map<String, Config> removedConfigs = new HashMap<>();
		Map<Config, Config> modifiedConfigs = new LinkedHashMap<>();

		// Called strictly: when both the description and the database copy are missing and no
		// description can be fetched, this throws.
		cd = checkForCd(config, currentDBConfig, cd, true);

		Config defaultConfig = cd == null ? null : getDefaultConfig(null, cd);
		ConfigChangeInfo defaultChangeInfo = new ConfigChangeInfo(cd);
		// With no database copy, the description defaults act as the stored version, so a
		// brand-new config reports only the values that differ from the defaults.
		if (currentDBConfig == null) {
			currentDBConfig = defaultConfig;
		}
		// An equal config returns an info object carrying only the description.
		if (isEqual(config, currentDBConfig)) {
			return defaultChangeInfo;
		}
		List<Config> configList = config.getChildren();
		List<Config> dbconfigList = currentDBConfig.getChildren();
		for (Config configChild : configList) {
			if (configChild == null) {
				continue;
			}
			Config dbconfigChild = currentDBConfig.getChild(configChild.getKey());
			// Child keys missing from the stored version are first recorded as added;
			// checkForChangesInNewConfig may then drop them again.
			if (dbconfigChild == null) {
				addedConfigs.put(configChild.getKey(), configChild);
				// by default the config has been put in the added configs, but it could have been a default value
				// check for the same and remove it.
				checkForChangesInNewConfig(addedConfigs, modifiedConfigs, cd, configChild, currentDBConfig, defaultConfig);
				continue;
			}
			Object configValue = configChild.getValue();
			Object dbconfigValue = dbconfigChild.getValue();
			if (ObjectUtils.equals(configValue, dbconfigValue)) {
				continue;
			}

			// both values are set and differ
			if (configValue != null && dbconfigValue != null) {
				modifiedConfigs.put(dbconfigChild, configChild);
				continue;
			}
			if (configValue == null) {
				// Clearing a value to empty is not counted as a change.
				if (validateForEmptyValues(dbconfigValue)) {
					// this means, the value has been reset to empty
					continue;
				} else {
					modifiedConfigs.put(dbconfigChild, configChild);
				}
			}
			// this is not expected, as if db config value is null then its better a new config. but just in case!
			if (dbconfigValue == null) {
				if (validateForEmptyValues(configValue)) {
					// ignore
					continue;
				} else {
					modifiedConfigs.put(dbconfigChild, configChild);
				}
			}

		}
		// Stored children whose key is absent from the config are reported as removed.
		for (Config dbConfigChild : dbconfigList) {
			if (dbConfigChild == null) {
				continue;
			}
			Config currentConfigChild = config.getChild(dbConfigChild.getKey());
			if (currentConfigChild == null) {
				removedConfigs.put(dbConfigChild.getKey(), dbConfigChild);
			}
		}

		return new ConfigChangeInfo(cd, addedConfigs, removedConfigs, modifiedConfigs);
	}

	/**
	 * The description is fetched from the config manager only when both the description and the
	 * database copy are null. With cdFlag set, a description still null afterwards ends in a
	 * RuntimeException.
	 */
	private static ConfigDescription checkForCd(Config config, Config currentDBConfig, ConfigDescription cd, boolean cdFlag) {
		if (cd == null && currentDBConfig == null) {
			try {
				cd = fetchCdFromConfigManager(config.getKey());
			} catch (Exception e) {
				Log.error(ConfigHelper.class.getName(), "checkForCd", "Failed feteching CD from config Manager : " + e.getMessage(), e);
				throw new RuntimeException("Failed feteching CD from config Manager, reason : " + e.getMessage());
			}
			if (cdFlag && cd == null) {
				Log.error(ConfigHelper.class.getName(), "checkForCd", "ConfigDescription is still null ");
				throw new RuntimeException("Failed feteching CD from config Manager");
			}
		}
		return cd;
	}

	/**
	 * Throws, rather than returning null, when the manager or the description is unavailable.
	 */
	private static ConfigDescription fetchCdFromConfigManager(String key) throws Exception {
		IConfigManager configManager = null;
		configManager = ConfigManagerFactory.getInstance().getConfigManager();
		if (configManager == null) {
			throw new Exception("Unable to fetch CD from Config Manager reason : Config Manager not available");
		}
		ConfigDescription cd = configManager.getConfigDescription(key);
		if (cd == null) {
			throw new Exception("System error, Config Description is not available for key " + key);
		}
		return cd;
	}

	/**
	 * Checks if the child of the config is modified or equal to default values.. Only applicable for the added configs.
	 * 
	 * @param addedConfigs
	 * @param modifiedConfigs
	 * @param configChild
	 * 
	 */
	private static void checkForChangesInNewConfig(Map<String, Config> addedConfigs, Map<Config, Config> modifiedConfigs, ConfigDescription cd, Config configChild, Config dbConfig, Config defaultConfig) {

		// Acts only when the defaults define this key; without a default, the child stays added.
		if (defaultConfig != null) {
			Config defaultConfigChild = defaultConfig.getChild(configChild.getKey());
			if (defaultConfigChild != null) {
				Object configValue = configChild.getValue();
				Object defaultConfigValue = defaultConfigChild.getValue();
				if (!ObjectUtils.equals(configValue, defaultConfigValue)) {
					// Two different non-null values mean a real value was set, so the child stays
					// added.
					if (configValue != null && defaultConfigValue != null) {
						// don't do anything here, since the config is still new
						return;
					}
					// A null value over an empty default, or an empty value over a null default,
					// counts as unchanged and is dropped.
					if (configValue == null) {
						if (validateForEmptyValues(defaultConfigValue)) {
							// remove from added configs
							addedConfigs.remove(configChild.getKey());
						}
					}
					if (defaultConfigValue == null) {
						if (validateForEmptyValues(configValue)) {
							addedConfigs.remove(configChild.getKey());
						}
					}
				} else {

					// if the parent is not in users or groups, remove it from the added configs
					if (configChild.getParent() != null && !configChild.getParent().isUserOrGroupConfig()) {
						addedConfigs.remove(configChild.getKey());
					}
				}
			}
		}

	}

	/**
	 * Filters the config descriptions, by removing the config descriptions for which the user has not overridden the value. The given list is modified and
	 * returned.
	 * 
	 * @param userConfig
	 * @param configDscList
	 */
	public static List<ConfigDescription> getUserOverRiddenChildDescriptions(Config userConfig, List<ConfigDescription> configDscList) {

		// Removes the entries from the list passed in, so the caller's list changes. The list must
		// support Iterator.remove; a list from Arrays.asList would throw.
		for (Iterator<ConfigDescription> it = configDscList.iterator(); it.hasNext();) {
			ConfigDescription cd = it.next();
			if (userConfig.getChild(cd.getKey()) == null) {
				it.remove();

			}
		}
		return configDscList;
	}

	public static String getUserName(String id) {
		// Text after an exclamation mark is dropped first, and an id with nothing usable around
		// the mark, such as abc!, is returned unchanged.
		if (id.contains("!")) {
			String nodes[] = id.split("!");
			if (nodes.length < 2) {
				return id;
			}
			id = nodes[0];
		}
		// remove the parent node, user id would be the second node
		String nodes[] = id.split("/");
		if (nodes != null && nodes.length == 1) {
			return id;
		}
		String name;
		// fror cases, where user id has multi instance
		if (nodes.length > 2) {
			// second last node in case of multiple instances
			name = nodes[2];
		} else {
			// last node in case of single instance
			name = nodes[1];
		}
		return name;
	}

	/**
	 * Returns config descriptions and their unique configs, for all node children. Uses a OneToManyMap to keep track of the same
	 * 
	 * @param node
	 */
	public static OneToManyMap<String, Config> getNestedConfigChilds(DefaultMutableTreeNode node) {
		// Works depth-first: each node contributes its own config, and then the results of all its
		// children are merged under their description keys.
		OneToManyMap<String, Config> allConfigsMap = new LinkedOneToManyMap<>();

		// 'ConfigObject', itself might be null in some cases
		Object userObject = node.getUserObject();
		if (userObject instanceof ConfigTreeNode) {

			ConfigTreeNode configNode = (ConfigTreeNode) node.getUserObject();
			ConfigDescription cd = configNode.getConfigDescription();

			// Container nodes, that is, add-children nodes of multi-instance descriptions,
			// contribute nothing themselves; only their instance children do.
			if (!configNode.isAddChildren() || !cd.hasMultipleInstances()) {
				if (configNode.getConfig() != null) {
					allConfigsMap.put(cd.getKey(), configNode.getConfig());
				}
			}
		}

		if (node.getChildCount() > 0) {
			for (int i = 0; i < node.getChildCount(); i++) {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(i);
				// iterate
				OneToManyMap<String, Config> nestedsMap = getNestedConfigChilds(childNode);

				// put all into new combined Map
				Set<String> nestedsCDKeySet = nestedsMap.keySet();
				for (String configDescKey : nestedsCDKeySet) {
					allConfigsMap.put(configDescKey, nestedsMap.get(configDescKey));
				}
			}
		}

		// return combined final list
		return allConfigsMap;
	}

	/**
	 * Get all config descriptions, and their child configs irrespective of parent-node & sub-nodes like ConfigTreeNode and its instances
	 * 
	 * @param paths
	 */
	public static OneToManyMap<String, Config> getAllDescriptionConfigs(TreePath[] paths) {
		// Collects the configs of each selected path's last node and of everything below it.
		OneToManyMap<String, Config> allDescConfigsMap = new LinkedOneToManyMap<>();

		for (TreePath path : paths) {

			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();

			// get nested configs, if any
			OneToManyMap<String, Config> descConfigs = getNestedConfigChilds(treeNode);

			Set<String> cdKeySet = descConfigs.keySet();
			for (String configDescKey : cdKeySet) {
				allDescConfigsMap.put(configDescKey, descConfigs.get(configDescKey));
			}
		}

		return allDescConfigsMap;
	}

	/**
	 * Get all config descriptions, and their child configs irrespective of parent-node & sub-nodes like ConfigTreeNode and its instances
	 * 
	 * @param nodes
	 */
	public static OneToManyMap<String, Config> getAllDescriptionConfigs(Set<ConfigMutableTreeNode> nodes) {
		// Same as the TreePath overload, with the tree nodes given directly.
		OneToManyMap<String, Config> allDescConfigsMap = new LinkedOneToManyMap<>();

		for (DefaultMutableTreeNode treeNode : nodes) {
			// get nested configs, if any
			OneToManyMap<String, Config> descConfigs = getNestedConfigChilds(treeNode);
			Set<String> cdKeySet = descConfigs.keySet();
			for (String configDescKey : cdKeySet) {
				allDescConfigsMap.put(configDescKey, descConfigs.get(configDescKey));
			}
		}

		return allDescConfigsMap;
	}

	
	/**
	 * Get all configs whose ids lie under the specified node (nodeName=Users or nodeName=Groups). Other node names return the configs unchanged.
	 * 
	 * @param nodeName
	 * @param configs
	 */
	public static Set<Config> getConfigsUnderGivenNode(String nodeName, Set<Config> configs) {
		// Only Users and Groups filter, case-sensitively, on a new copy. Any other name returns
		// the same set instance. Configs with a null id are kept. Because the copy is a HashSet,
		// the original iteration order is not preserved.
		String prefix = null;
		if ("Users".equals(nodeName)) {
			prefix = "/Users/";
		} else if ("Groups".equals(nodeName)) {
			prefix = "/Groups/";
		}
		if (prefix != null) {
			Set<Config> descConfigs = new HashSet<>(configs);
			Iterator<Config> iterator = descConfigs.iterator();
			while (iterator.hasNext()) {
				Config child = iterator.next();
				String id = child.getId();
				if (id == null) {
					continue;
				}
				if (!id.contains("/") || !id.contains(prefix)) {
					iterator.remove();
				}

			}
			return descConfigs;
		}
		return configs;

	}

	/**
	 * Get all configs under the specified node, ex: return configs only for the given user (nodeName=Users, instance=user1) or only for group "GroupA"
	 * (nodeName=Groups, instance=/GroupA/1.0)
	 * 
	 * @param nodeName
	 *            ex: Groups
	 * @param instance
	 *            ex: /GroupA/1.0
	 * @param configs
	 */
	public static Set<Config> getConfigsUnderGivenNode(String nodeName, String instance, Set<Config> configs) {
		// With an instance, an id is kept only when it contains the prefix, an exclamation mark
		// and the instance text. Matching is by substring, so instance user1 also keeps ids
		// containing user10. Without an instance, the method behaves like the two-argument
		// overload.
		String prefix = null;
		if ("Users".equals(nodeName)) {
			prefix = "/Users/";
		} else if ("Groups".equals(nodeName)) {
			prefix = "/Groups/";
		}
		if (prefix != null) {
			Set<Config> descConfigs = new HashSet<>(configs);
			Iterator<Config> iterator = descConfigs.iterator();
			while (iterator.hasNext()) {
				Config child = iterator.next();
				String id = child.getId();
				if (id == null) {
					continue;
				}
				if (instance != null) {
					if (!id.contains(prefix) || !id.contains("!") || !id.contains(instance)) {
						iterator.remove();
					}
				} else {
					if (!id.contains("/") || !id.contains(prefix)) {
						iterator.remove();
					}
				}
			}
			return descConfigs;
		}
		return configs;

	}

	/**
	 * Returns whether to use property pane for node editor.
	 */
	public static boolean usePropertyPaneEditor() {
		// Clients read the property file and other processes read a system property; each defaults
		// to true when unset.
		if (PropertyFile.getInstance().isClient()) {
			String usePropertyPaneEditor = ConfigConstants.CONFIGURABLE_PROPERTY.CONFIG_USE_PROPERTY_PANE_EDITOR.name();
			return PropertyFile.getInstance().getBoolean(usePropertyPaneEditor, true);
		}
		String usePropertyPaneEditor = ConfigConstants.SYSTEM_PROPERTY.CONFIG_USE_PROPERTY_PANE_EDITOR.name();
		return PropertyFile.isTrue(System.getProperty(usePropertyPaneEditor, "true"));
	}

	/**
	 * Gets all child descriptions which are not Type group and also are not required
	 * 
	 * @param configDescription
	 */
	public static List<ConfigDescription> getOptionalConfigDescriptions(ConfigDescription configDescription) {
		// Starts from getLeafConfigDescriptions, so single-instance groups can appear here too,
		// and removes the required descriptions.
		List<ConfigDescription> configDscList = getLeafConfigDescriptions(configDescription);
		List<ConfigDescription> optionalConfigDescList = new ArrayList<>();
		for (ConfigDescription cd : configDscList) {
			if (!cd.isRequired()) {
				optionalConfigDescList.add(cd);
			}
		}
		return optionalConfigDescList;
	}

	/**
	 * Checks if there is any validation error in the config description for leaf config description children.
	 * 
	 * @param configDescription
	 * @param nodeName
	 *            needed when the config is global and is assigned to user.
	 */
	public static boolean hasValidationErrors(ConfigDescription configDescription, String nodeName) {
		return hasValidationErrors(configDescription, null, nodeName);
	}

	/**
	 * Checks if there is any validation error in the config description for leaf config description children.
	 * 
	 * @param configDescription
	 * @param instance
	 *            user-instance
	 * @param nodeName
	 */
	public static boolean hasValidationErrors(ConfigDescription configDescription, String instance, String nodeName) {
		// Narrows the configs the same way as areChildsModified, then stops at the first config
		// the event controller reports as invalid. A null GUI lookup gives false.
		Set<Config> configs = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigKey(configDescription.getKey());
		if (configs == null) {
			return false;
		}
		if (configDescription.isGlobal() || configDescription.isMultiInstanceGlobal()) {
			configs = getConfigsUnderGivenNode(nodeName, instance, configs);
		}
		for (Config childConfig : configs) {
			if (childConfig == null) {
				continue;
			}

			boolean hasValidationErrors = ConfigEventController.getInstance().hasValidationErrors(childConfig, true);
			if (hasValidationErrors) {
				return true;
			}
		}
		return false;
	}

	/**
	 * when a node is moved, there could be bad child nodes left in the config object, which needs to be removed, so that it can be saved
	 * 
	 * @param config
	 * @param cd
	 */
	public static boolean removeInvalidChildrenFromConfigObject(Config config, ConfigDescription cd) {
		// Removes children whose key has no child description, unless they are user-defined. With
		// a null description, nothing changes and false is returned. Exceptions are logged, and
		// the flag is returned as far as the loop got.
		boolean isConfigUpdated = false;
		try {
			if (cd == null) {
				return isConfigUpdated;
			}
			for (Iterator<Config> childConfigIterator = config.getChildren().iterator(); childConfigIterator.hasNext();) {
				Config childConfig = childConfigIterator.next();
				ConfigDescription childCD = cd.getChild(childConfig.getKey());
				if (childCD == null && childConfig.isUserDefined() == false) {
					Log.info("ConfigEventController", "validateConfigObject",
							"Could not find corresponding config description for the following config : " + childConfig.getKey() + ", removing it from the parent config : " + config.getKey());
					childConfigIterator.remove();
					isConfigUpdated = true;
				}

			}
		} catch (Exception e) {
			Log.logException(5, "Could not validate following Config object before save : " + config.getId() + ", Reason : ", e);
		}
		return isConfigUpdated;
	}

	/**
	 * @return the isLazyLoading value from the system property
	 */
	public static boolean isConfigLazyLoadingOn() {
		// Defaults to off. Clients read the property file and other processes read the system
		// property.
		String lazyLoadingKey = ConfigConstants.SYSTEM_PROPERTY.IS_CONFIG_LAZY_LOADING.name();
		if (PropertyFile.getInstance().isClient()) {
			return PropertyFile.getInstance().getBoolean(lazyLoadingKey, false);
		}
		return PropertyFile.isTrue(System.getProperty(lazyLoadingKey, "false"));
	}

	/**
	 * Checks in this order: the explicit editor class name, then the editor property's class, then
	 * the class of the primitive editor the factory picks. It returns null when none applies or
	 * when the factory throws.
	 */
	public static String getEditorClassName(ConfigDescription cd) {
		Util.assertNotNull(cd);
		Editor editor = null;
		if (cd.getEditorClassName() != null) {
			// return editor class name
			return cd.getEditorClassName();
		}

		// editor property
		EditorProperty editorProperty = cd.getEditorProperty();

		if (editorProperty != null) {
			return editorProperty.getEditorClassName();
		}

		try {
			editor = ConfigEditorFactory.getPrimitiveEditor(cd);
		} catch (Exception e) {
			Log.error("ConfigHelper", "getEditorClassName", e.getMessage());
		}

		if (editor != null) {
			return editor.getClass().getName();
		}

		return null;
	}

	public static Set<String> getAllGroups() throws Exception {
		Set<String> groups = new HashSet<>();

		Log.info("ConfigHelper", "getAllGroups", "Loading all groups existing in the system");

		// The cached database collection is used first; the config manager is asked only when the
		// cache holds no groups.
		Set<Config> groupConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey("/Groups");

		if (groupConfigs == null || groupConfigs.isEmpty()) {
			groupConfigs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Groups");
		}

		if (groupConfigs == null) {
			return groups;
		}

		for (Config config : groupConfigs) {
			// Each group is reported by its text form.
			groups.add(config.toString());
		}

		return groups;
	}
	
	/**
	 * Groups the configs by description key, each group headed by its display name, and lists each
	 * instance id with a dependency icon when other configs depend on it. Groups come from a
	 * HashMap, so their order is not fixed. When any dependency exists, a bold notice is added to
	 * the main label as HTML.
	 */
	private static JPanel getDeletePanel(Set<Config> configs, JLabel mainLabel) {
		boolean dependenciesExist = false;
		JPanel deletePanel = new JPanel();
		Map<String, String> cds = new HashMap<>();
		for (Config config : configs) {
			ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
			String displayPath = ConfigNodeUtil.getDisplayName(cd);
			String desc = config.getKey();
			if (!cds.containsKey(desc)) {
				cds.put(desc, displayPath);
			}
		}
		deletePanel.setLayout(new BoxLayout(deletePanel, BoxLayout.Y_AXIS));
		for (String desc : cds.keySet()) {
			JPanel cdPanel = new JPanel();
			cdPanel.setLayout(new BoxLayout(cdPanel, BoxLayout.Y_AXIS));
			JLabel label = new JLabel(cds.get(desc));
			cdPanel.add(label);
			for (Config config : configs) {
				String key = config.getKey();
				// Keys are compared ignoring case when configs are matched to their group.
				if (key.equalsIgnoreCase(desc)) {
					List<DependencyData> dependencies = ConfigLinkDependencyManager.getInstance().getDependencies(config);
					JPanel configPanel = new JPanel();
					configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.X_AXIS));
					configPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
					JLabel textLabel = new JLabel(config.getId());
					configPanel.add(textLabel);
					cdPanel.add(configPanel);
					if (dependencies != null && !dependencies.isEmpty()) {
						dependenciesExist = true;
						configPanel.add(Box.createRigidArea(new Dimension(3, 0)));
						JLabel iconLabel = new LabelWithBalloonTip(config);
						configPanel.add(iconLabel);
					}
					deletePanel.add(cdPanel);
				}
			}
			deletePanel.add(Box.createVerticalStrut(8));
		}
		if (dependenciesExist) {
			String text = mainLabel.getText();
			StringBuilder modifiedText = new StringBuilder();
			if (text != null) {
				modifiedText.append("<html>");
				modifiedText.append(text);
				modifiedText.append("<br>");
				modifiedText.append("<b>");
				modifiedText.append("Dependencies exist.");
				modifiedText.append("</b>");
				modifiedText.append("</html>");
			}
			mainLabel.setText(modifiedText.toString());
		}
		return deletePanel;
	}


	/**
	 * Hover label for configs that have dependents. Registering with ToolTipManager makes Swing
	 * call getToolTipText on hover, and that call fetches the current dependencies and pops up a
	 * balloon listing their source information.
	 */
	private static class LabelWithBalloonTip extends JLabel {

		private static final long serialVersionUID = 1L;
		private Config config;

		public LabelWithBalloonTip(Config config) {
			super(IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.HAVE_DEPENDENTS.toString()));
			ToolTipManager.sharedInstance().registerComponent(this);
			this.config = config;
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			List<DependencyData> dependencies = ConfigLinkDependencyManager.getInstance().getDependencies(config);
			StringBuilder sbBuilder = new StringBuilder();
			sbBuilder = sbBuilder.append("<html>");
			sbBuilder.append("Dependencies:");
			sbBuilder.append("<br>");
			for (DependencyData dData : dependencies) {
				sbBuilder.append(dData.getSourceInformation());
				sbBuilder.append("<br>");
			}
			sbBuilder.append("</html>");
			String bToolTip = sbBuilder.toString();
			BalloonTip tip = new BalloonTip();
			JLabel label = new JLabel(bToolTip);
			JScrollPane scrollPane = new JScrollPane(label);
			scrollPane.setPreferredSize(new Dimension(100, 100));
			scrollPane.setOpaque(true);
			tip.setContent(label);
			RoundedRectangularBalloonShape bshape = new RoundedRectangularBalloonShape();
			bshape.setPosition(4);
			bshape.setVertexPosition(0.7);
			bshape.setArrowRightRatio(0.4);
			bshape.setCornerSize(9);
			bshape.setBalloonSizeRatio(0.7);
			tip.setBalloonShape(bshape);
			tip.setBackground(ThemeFactory.getThemeManager().getConfigTooltipBackgroundColor());
			tip.packPopup();
			tip.show(this, 0, 0);
			// An empty text is returned, and the dependency list is shown in the balloon opened
			// just above instead.
			return "";
		}
	}
	/**
	 * Attach to a component shown in a dialog. Once the component joins a visible hierarchy, focus
	 * is requested on a later event-queue pass, after the dialog's own focus handling. The
	 * listener then removes itself, so this happens only once.
	 */
	public static AncestorListener getRequestFocusListener() {
		AncestorListener requestFocusListener = new AncestorListener() {

			@Override
			public void ancestorAdded(final AncestorEvent e) {
				final AncestorListener al = this;

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						JComponent component = e.getComponent();
						component.requestFocusInWindow();
						component.removeAncestorListener(al);
					}

				});
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {

			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

		};
		return requestFocusListener;
	}

	/**
	 * A null list leaves the stored roles unchanged. A copy is kept, so later changes to the
	 * caller's list have no effect.
	 */
	public static void setUserRoles(List<String> userRoles) {
		if (userRoles == null)
			return;
		ConfigHelper.userRoles = new ArrayList<>(userRoles);
	}

	/**
	 * Merges configToUpdate into the config from the database: children missing in the database config are added, and children whose database value is null or
	 * equal to the default value take the value from configToUpdate.
	 * 
	 * @param configToUpdate
	 * @param configDescription
	 * @param override
	 *            if set, configToUpdate is returned unchanged
	 * @return the merged database config, or configToUpdate if override is set or no database config exists
	 * @throws Exception
	 */
	public static Config getUpdatedDBConfig(Config configToUpdate, ConfigDescription configDescription, boolean override) throws Exception {
		// Override returns configToUpdate unchanged. Otherwise the object returned by the database
		// lookup is changed and returned, and configToUpdate is returned when no database config
		// exists.
		if (configToUpdate == null)
			throw new Exception("configToUpdate cannot be null.");
		if (configDescription == null)
			throw new Exception("configDescription cannot be null.");
		Log.notice(ConfigHelper.class.getName(), "getUpdatedDBConfig",
				"merging config: " + configToUpdate + " with config in database. Override flag value = " + override);
		if (override)
			return configToUpdate;
		Config defaultConfig = getDefaultConfig(null, configDescription);
		Config dbConfig = (Config) ConfigCollectionManager.getInstance().getConfigCollection().lookupByKey(ConfigCollection.makeKey(configToUpdate));
		if (dbConfig == null)
			return configToUpdate;

		List<Config> configToUpdateList = configToUpdate.getChildren();
		for (Config configToUpdateChild : configToUpdateList) {
			String configKey = configToUpdateChild.getKey();
			Config dbConfigChild = dbConfig.getChild(configKey);
			Config defaultConfigChild = defaultConfig.getChild(configKey);
			// Merge rules per child: a missing child is added, a null stored value is filled, and
			// a stored value equal to its default is replaced. With default 30, stored 30 and new
			// 60, the result is 60; stored 45 stays 45.
			if (dbConfigChild == null) {
				dbConfig.addChild(configToUpdateChild);
			} else if (dbConfigChild.getValue() == null) {
				dbConfigChild.setValue(configToUpdateChild.getValue());
			} else if (defaultConfigChild != null && defaultConfigChild.getValue() != null) {
				if (ObjectUtils.equals(dbConfigChild.getValue(), defaultConfigChild.getValue()))
					dbConfigChild.setValue(configToUpdateChild.getValue());
			}
		}

		return dbConfig;
	}

	/**
	 * Checks if the passed userID is a server user
	 *
	 * @param userID
	 *            String for the user
	 * @return true if the user is a server user, false otherwise
	 */
	public static boolean isServerUser(String userID) {
		// Exact, case-sensitive match against three ids only.
		return "server".equals(userID) || "server0".equals(userID) || "server1".equals(userID);
	}

	/**
	 * Logs an error when a remote call is made from the event-dispatch thread.
	 */
	public static void logEDTViolationOnRMI() {

		// Logging is off unless the configurable property turns it on.
		boolean isEDTViolationLogEnabled = ConfigConfigurableProperties.logConfigEDTViolations();
		if (!isEDTViolationLogEnabled) {
			return;
		}

		// Runs only with a display present and on the event-dispatch thread.
		if (!GraphicsEnvironment.isHeadless() && EventQueue.isDispatchThread()) {

			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Depends on a fixed call depth: element 0 is getStackTrace itself, so index 5 is
			// taken as the originating class. Adding or removing wrapper calls between that class
			// and here changes which class is checked.
			StackTraceElement stackTraceElement = stackTraceElements[5];
			String sourceQualifiedClassName = stackTraceElement.getClassName();
			if (shouldIgnoreFromEDTViolations(sourceQualifiedClassName)) {
				return;
			}
			// The exception is created only so the log gets a stack trace; it is never thrown.
			Log.error(ConfigHelper.class.getName(), "logEDTViolationOnRMI", new RuntimeException("Event-dispatch thread making remote call to Server."));
		}
	}

	/**
	 * Matched by prefix, so every class in these packages and their subpackages is ignored.
	 */
	private static String[] ignoredPkgsForEDTViolations = new String[] { "com.aldavio.admin", "com.aldavio.webstart", "com.aldavio.configuration" };

	/**
	 * Checks if possible EDT violations is to be ignored or not based on the list of ignored packages.
	 *
	 * @param qualifiedClassName
	 */
	private static boolean shouldIgnoreFromEDTViolations(String qualifiedClassName) {

		// An empty class name is never ignored.
		if (org.apache.commons.lang.StringUtils.isEmpty(qualifiedClassName)) {
			return false;
		}

		// Setting LOG_EDT_VIOLATIONS_FOR_CONFIG to true turns off the ignore list, so calls from
		// these packages are logged too.
		boolean shouldLogEDTViloationsFromConfig = PropertyFile.getInstance().getBoolean("LOG_EDT_VIOLATIONS_FOR_CONFIG", false);
		if (shouldLogEDTViloationsFromConfig) {
			return false;
		}

		for (String ignoredClassName : ignoredPkgsForEDTViolations) {
			if (qualifiedClassName.startsWith(ignoredClassName)) {
				return true;
			}
		}

		return false;
	}

}
