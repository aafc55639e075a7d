/*
 * Applies saved environment properties to the server installation in a fixed order: store the
 * properties, run the jar-list Ant target, run the JNLP Ant target, toggle the metaspace lines
 * through Ant, then rewrite two max-size-bytes values in the JBoss standalone.xml. Every Ant
 * target comes from liveUpdate.xml under the dbHome bin/scripts folder, and each step gets its own
 * Properties copy from getAsProperties. Failures in the store step, updateJarList or
 * updateLaunchXML propagate and stop every later step. updatePermGenMemory and updateMaxSizeBytes
 * only log their failures, so later steps still run.
 */
package com.aldavio.admin.services;

import com.indigo.utils.Log;
import com.indigo.utils.ant.AntCall;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.indigo.utils.properties.EnvironmentProperties;

import configdescriptor.EnvironmentPropertiesConfigDescriptor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EnvironmentServiceImpl implements IEnvironMentService {
	/**
	 * Group key and name under which a successful generate-jnlps run is recorded as true.
	 */
	private static final String PERMGEN_MEMORY_UPDATED = "PermGenMemoryUpdated";
	private static final String PERMGEN_MEMORY_STATUS = "PermGenStatus";
	private String CLASS_NAME = EnvironmentServiceImpl.class.getName(); 
	/**
	 * The steps run one after another. A throw from saveObject, updateJarList or updateLaunchXML
	 * skips all remaining steps, while a JNLP generation failure does not.
	 */
	public void saveEnvironmentConfigChangesToEnvProperties(EnvironmentProperties envProps) throws Exception{
		String METHOD_NAME = "saveEnvironmentConfigChangesToEnvProperties";
		Log.notice(CLASS_NAME, 
				METHOD_NAME, 
				"Updating Environment Config Changes to Environment Properties");		
			// The properties are stored before any Ant step, so they stay stored even if a later
			// step throws.
			ConfigUtilFactory.getInstance().saveObject( "GLOBAL", 
					"environment.global", 
					"properties", //Idea is all other properties will be sub children of parent "Properties"
					envProps);//Store the properties xml parent to be PROPERTIES			
		Log.notice(CLASS_NAME, 
				METHOD_NAME, 
				"Done with updating Environment Properties.");

		Log.notice(CLASS_NAME, 
				METHOD_NAME, 
				"Updating deployed Jar List to JNLPS.");
		//update the resource list of Jars to JNLP
		updateJarList(envProps);
		Log.notice(CLASS_NAME, 
				METHOD_NAME, 
				"Updating Memory Changes to JNLPS.");
		updatePermGenMemory(envProps);
		Log.notice(CLASS_NAME, 
				METHOD_NAME, 
				"Updating Memory Changes to launch.xml.");
		updateLaunchXML(envProps);
		Log.notice(CLASS_NAME, 
				METHOD_NAME, 
				"Done with JNLP Updates.");
		Log.notice(CLASS_NAME, 
				METHOD_NAME, 
				"Updating Max Size bytes.");
		updateMaxSizeBytes(envProps.getJbossMemory());
	}

	private void updateJarList(EnvironmentProperties envProps) throws Exception {
		Properties props = envProps.getAsProperties();
		// A null dbHome gives a path that begins with "null", which fails the existence check
		// below.
		String baseDir = envProps.getDbHome();
		String scriptPath = baseDir + File.separator + "bin" + File.separator
				+ "scripts" + File.separator + "liveUpdate.xml";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		File file = new File(scriptPath);
		// A zero-length script is treated the same as a missing one and aborts the whole save.
		if (!file.exists() || file.length() == 0) {
			String msg = "Please make sure that db.server.home matches with Aldavio home directory";
			pw.println(msg);
			Log.error(CLASS_NAME, "updateJarList", sw.toString()+"Pls check for LiveUpdate.xml");
			throw new Exception(msg);
		}
		// A blank jar list leaves ext.jar.list as getAsProperties supplied it, and only a
		// non-blank list overrides it.
		String extJarList = EnvironmentProperties.formatForJNLP(envProps.getJarSet());
		if (!extJarList.trim().equals(""))
			props.put("ext.jar.list", extJarList);
		props.put("basedir", baseDir);
		// runTask reports failure by returning false. Its output goes to pw and is collected in sw
		// so the log holds both the task output and the message.
		if (!AntCall.runTask(pw, "resolve-ext-jar-list", props, scriptPath)) {
			String msg = "Error performing 'resolve-ext-jar-list' task.";
			pw.println(msg);
			pw.close();
			Log.error(CLASS_NAME, "updateJarList",  sw.toString());
			throw new Exception(msg);
		}
	}
	/*
	 *Exceptions are swallowed and logged here so that they are not propagated to the caller
	 */
	private void updatePermGenMemory(EnvironmentProperties envProps)  {
	
		// All failures, including a missing script, end up in the catch below, so the caller
		// carries on with updateLaunchXML.
		try {
			Properties props = envProps.getAsProperties();
			String baseDir = envProps.getDbHome();
			String scriptPath = baseDir + File.separator + "bin" + File.separator
					+ "scripts" + File.separator + "liveUpdate.xml";
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);		
			props.put("basedir", baseDir);
			if (AntCall.runTask(pw, "generate-jnlps", props, scriptPath))
			{
				Log.info(CLASS_NAME, "updatePermGenMemory", "Updating PermGenMemoryStatus to true");
				// The flag is written only after a successful generate-jnlps run, and this method
				// never writes false.
				ConfigUtil.getDefaultInstance().saveObject( "GLOBAL", 
						PERMGEN_MEMORY_STATUS, 
						PERMGEN_MEMORY_UPDATED,
						true);
			} else {
				String msg = "Error performing 'generate-jnlps' task.";
				pw.println(msg);
				pw.close();
				Log.error(CLASS_NAME, "updatePermGenMemory", sw.toString());	

			}
		}
		catch(Exception e)
		{
			Log.error(CLASS_NAME, "updatePermGenMemory", e.getMessage(), e);
		}
	}

	private void updateLaunchXML(EnvironmentProperties envProps) throws Exception {
		final String METHOD_NAME = "updateLaunchXML";
		Properties props = envProps.getAsProperties();
		String baseDir = envProps.getDbHome();
		String scriptPath = baseDir + File.separator + "bin" + File.separator
				+ "scripts" + File.separator + "liveUpdate.xml";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		File file = new File(scriptPath);
		if (!file.exists() || file.length() == 0) {
			String msg = "Please make sure that db.server.home matches with Aldavio home directory";
			pw.println(msg);
			Log.error(CLASS_NAME, METHOD_NAME, sw.toString()+"Pls check for LiveUpdate.xml");
			throw new Exception(msg);
		}
		props.put("basedir", baseDir);
		String taergetAnt = null;
		// A value of "NONE", in any case, selects the comment target. Any other value, including a
		// missing one (null), selects uncomment.
		if ("NONE".equalsIgnoreCase((String)props.get("basketserver.maxMetaspaceMemory")))
			taergetAnt = "comment.basketserver.maxMetaspaceMemory";
		else
			taergetAnt = "uncomment.basketserver.maxMetaspaceMemory";
		// pw is shared by both Ant calls, so on a failure of the second call the log also holds
		// the first call's output.
		if (!AntCall.runTask(pw, taergetAnt, props, scriptPath)) {
			String msg = "Error performing "+taergetAnt+"task.";
			pw.println(msg);
			pw.close();
			Log.error(CLASS_NAME, METHOD_NAME,  sw.toString());
			throw new Exception(msg);
		}
		// This is the same choice as above for the client setting, and it runs only if the
		// basketserver target succeeded.
		if ("NONE".equalsIgnoreCase((String)props.get("client.maxMetaspaceMemory")))
			taergetAnt = "comment.client.maxMetaspaceMemory";
		else
			taergetAnt = "uncomment.client.maxMetaspaceMemory";
		if (!AntCall.runTask(pw, taergetAnt, props, scriptPath)) {
			String msg = "Error performing "+taergetAnt+"task.";
			pw.println(msg);
			pw.close();
			Log.error(CLASS_NAME, METHOD_NAME, sw.toString());
			throw new Exception(msg);
		}
	}


	/**
	 * Each of the two topic updates is tried on its own, and a failure in one still lets the other
	 * run. The document is then written back even if neither node changed. Every Throwable is
	 * caught, so this step never fails the save.
	 */
	private void updateMaxSizeBytes(final String jbossMemory) {
		try {
			final String filePath = obtainXMLPath();
			final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			//Do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			final File file = new File(filePath);
			final Document document = docBuilder.parse( file);

			final XPath xPath = XPathFactory.newInstance().newXPath();
			
			// For example, 512 in the mega unit is 536870912 bytes, and 75% of that is 402653184.
			String serverPublishTopicMaxMem = calculateMaxSizeBytes(jbossMemory, 0.75);

			if(serverPublishTopicMaxMem != null) {
				try {
					// local-name() matches elements whatever their namespace. If no matching node
					// exists, evaluate returns null, getTextContent throws, and the inner catch
					// logs it.
					final String expression = "/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='hornetq-server']/*[local-name()='address-settings']/*[local-name()='address-setting'][@match='jms.topic.serverPublishTopic']/*[local-name()='max-size-bytes']";
					final XPathExpression xPathExpression = xPath.compile(expression);
					final Node maxSizeByteNodeServerPublishTopic = (Node)xPathExpression.evaluate( document, XPathConstants.NODE);
					final String currentMemorySetting = maxSizeByteNodeServerPublishTopic.getTextContent();   
					maxSizeByteNodeServerPublishTopic.setTextContent( serverPublishTopicMaxMem);
					Log.notice(CLASS_NAME, "updateMaxSizeBytes", "Attempting to update max-size-bytes of serverPublishTopic address-setting from " + 
							currentMemorySetting + " bytes to " + 
							serverPublishTopicMaxMem + " bytes in " + 
							file.getAbsolutePath());
				} catch (Exception ex) {
					Log.error(CLASS_NAME, "updateMaxSizeBytes", "Exception while retriving  serverPublishTopic Configuration.", ex);
				}
			}
			
			// With the same 536870912 bytes, 10% is 53687091.2, which calculateMaxSizeBytes
			// truncates to 53687091.
			String secondaryTopicMaxMem = calculateMaxSizeBytes(jbossMemory, 0.10);
			
			if(secondaryTopicMaxMem != null) {
				try {
					final String expression = "/*[local-name()='server']/*[local-name()='profile']/*[local-name()='subsystem']/*[local-name()='hornetq-server']/*[local-name()='address-settings']/*[local-name()='address-setting'][@match='jms.topic.secondaryTopic']/*[local-name()='max-size-bytes']";
					final XPathExpression xPathExpression = xPath.compile(expression);
					final Node maxSizeByteNodeSecondaryTopic = (Node)xPathExpression.evaluate( document, XPathConstants.NODE);
					final String currentMemorySetting = maxSizeByteNodeSecondaryTopic.getTextContent();   
					maxSizeByteNodeSecondaryTopic.setTextContent( secondaryTopicMaxMem);
					Log.notice(CLASS_NAME, "updateMaxSizeBytes", "Attempting max-size-bytes of secondaryTopic address-setting from " + 
							currentMemorySetting + " bytes to " + 
							secondaryTopicMaxMem + " bytes in " + 
							file.getAbsolutePath());
				} catch (Exception ex) {
					// A failure here is logged at notice level and does not stop the document from
					// being saved.
					Log.notice(CLASS_NAME, "updateMaxSizeBytes", "Exception while locating secondaryTopic Configuration.", ex);
				}
			}
			
			// The whole document is written back over the same standalone.xml.
			saveDocument(document, file);
		} catch(Throwable t) {
			Log.error(CLASS_NAME, "updateMaxSizeBytes", "Failed to update max-size-bytes of serverPublishTopic address-setting in standalone.xml.", t);
		}

	}

	/**
	 * The result is null for an unrecognised unit suffix (not logged), for a number that cannot be
	 * parsed (logged), and for a null jbossMemory (also logged, via the NullPointerException).
	 */
	private String calculateMaxSizeBytes(String jbossMemory, double percentage) {

		try {
			// The suffix test with endsWith is case-sensitive, but the unit is located with
			// indexOf on the uppercased string. The text before the unit is trimmed before
			// parsing.
			if(jbossMemory.endsWith(EnvironmentPropertiesConfigDescriptor.DualComboEditor.MEMORY_UNIT.MEGA.getMemoryDatabaseName())) {
				final String memoryValue = jbossMemory.substring(0, jbossMemory.toUpperCase().indexOf(EnvironmentPropertiesConfigDescriptor.DualComboEditor.MEMORY_UNIT.MEGA.getMemoryDatabaseName())).trim();
				// The byte count is computed in long arithmetic, then multiplied by the double
				// percentage and truncated toward zero by the long cast.
				final Long memory = (long)((Long.parseLong(memoryValue) * 1024l * 1024l) * percentage);
				return memory.toString();
			} else if(jbossMemory.endsWith(EnvironmentPropertiesConfigDescriptor.DualComboEditor.MEMORY_UNIT.GIGA.getMemoryDatabaseName())) {
				final String memoryValue = jbossMemory.substring(0, jbossMemory.toUpperCase().indexOf(EnvironmentPropertiesConfigDescriptor.DualComboEditor.MEMORY_UNIT.GIGA.getMemoryDatabaseName())).trim();
				final Long memory = (long)((Long.parseLong(memoryValue) * 1024l * 1024l * 1024l) * percentage);
				return memory.toString();
			}
		} catch(Exception e) {
			Log.error(CLASS_NAME, "calculateMaxSizeBytes", "JBoss Memory is configured incorrectly with the value [ " + jbossMemory + " ]. "
					+ "Memory setting should be in the following format. Example: 128M / 1G");
		}
		return null;
	}
	
	private String obtainXMLPath() {
		// If jboss.root.dir is unset, the StringBuilder constructor throws and updateMaxSizeBytes
		// logs the failure.
		final StringBuilder filePathBuilder = new StringBuilder(System.getProperty("jboss.root.dir"));
		filePathBuilder.append(File.separator).append("bin");
		filePathBuilder.append(File.separator).append("jboss");
		filePathBuilder.append(File.separator).append("standalone");
		filePathBuilder.append(File.separator).append("configuration");
		filePathBuilder.append(File.separator).append("standalone.xml");
		return filePathBuilder.toString();
	}
	
	/**
	 * A default Transformer serialises the DOM straight into the file and replaces its previous
	 * contents.
	 */
	private void saveDocument(Document document, File file) throws TransformerException {
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer transformer = transformerFactory.newTransformer();
		final DOMSource source = new DOMSource( document);
		final StreamResult result = new StreamResult( file);
		transformer.transform( source, result); 
	}
	
}
