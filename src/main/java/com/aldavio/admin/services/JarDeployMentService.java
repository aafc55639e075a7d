/*
 * Deploys uploaded jar files into directories under the installation root and reports the jars
 * already present there. The constructor resolves the target directories once from the root in
 * PropertyFile. deployJars gets the jar files from ZipFileUtil and passes them to uploadJars.
 * uploadJars picks a target directory for each jar from the upload option or from its name, runs
 * an Ant backup task when the target file exists, copies the jar, runs an Ant signing task and
 * deletes the source file. getJarDetails walks five directories and gathers each jar's name,
 * readable size and manifest attributes into instance lists that every call rebuilds.
 */
package com.aldavio.admin.services;

import com.indigo.utils.Base64;
import com.indigo.utils.Log;
import com.indigo.utils.ant.AntCall;
import com.indigo.utils.properties.EncryptedPasswordsLoader;
import com.aldavio.configuration.util.LaunchProperties;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.admin.data.AuditData;
import com.aldavio.admin.data.JarBean;
import com.aldavio.admin.data.UploadJarsBean;
import com.aldavio.admin.data.WireResult;
import com.aldavio.admin.util.ZipFileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;

public class JarDeployMentService implements IJarDeploymentService{

     private String rootDir;
     private String clientDir;
     private String libDir;
     private String hotfixDir;
     private String pluginDir;
     private String externalDir;
     private String jnlpDir;
     private String intDir;
     /**
      * Results of the latest getJarDetails call, one list per directory; each call replaces these
      * lists with new ones.
      */
     ArrayList<JarBean> hotfixfiles;
     ArrayList<JarBean> clientfiles;
     ArrayList<JarBean> intfiles;
     ArrayList<JarBean> extfiles;
     ArrayList<JarBean> pluginfiles;
     ArrayList<JarBean> commonfiles;

    /**
     * The jar target paths end in a separator because uploadJars appends file names straight onto
     * them.
     */
    private void init() {

    	rootDir = PropertyFile.getInstance().getRootDir();
        clientDir = rootDir+File.separator+"lib"+File.separator+"client.war"+File.separator;
        hotfixDir = rootDir+File.separator+"lib"+File.separator+"hotfix.war"+File.separator;
        pluginDir = rootDir+File.separator+"lib"+File.separator+"plugin.war"+File.separator;
        externalDir = rootDir+File.separator+"lib"+File.separator+"external.war"+File.separator;
        jnlpDir = rootDir+File.separator+"lib"+File.separator+"aldavio.war"+File.separator+"webstart";
        intDir = rootDir+File.separator+"lib"+File.separator+"internal.war"+File.separator;

    }
     public JarDeployMentService()
     {
    	 init();
     }
    static final String CLASSNAME = JarDeployMentService.class.getName();
	@Override
	public WireResult deployJars(String destzippath, String uploadOption) throws Exception {
		WireResult wireResult = new WireResult();
		AuditData auditData = new AuditData("JAR UPLOAD", "Deploy Jars");
		
			  // The match is case-sensitive, so a name ending in ".JAR" is rejected.
			  FilenameFilter filter = new FilenameFilter() {
				 
				    @Override
				    public boolean accept(File dir, String name) {
				        if(name == null)
				        return false;
				        return name.endsWith(".jar");
				    }
				};
		List<File> fileList = ZipFileUtil.getAllJarFiles(destzippath, filter);
		    
		List<File> deployedFiles = new ArrayList<File>();
		
		// Throwable is caught so that Errors from copying or the Ant tasks also reach the caller
		// as a logged Exception; jars copied before the failure stay in place, but their list is
		// lost.
		try {
			deployedFiles = uploadJars(fileList, uploadOption);
		} catch (Throwable e) {
			Log.error(CLASSNAME, "deployJars", "Error while Deploying Jars", e);
			throw new Exception("Error while Deploying Jars", e);
		}
		
		// With nothing deployed, the result goes back with neither audit data nor result data set.
		if(!deployedFiles.isEmpty())
		{
			auditData.setAuditMessage("Deployed Jars::" + deployedFiles.toString());
			wireResult.setAuditData(auditData);
			/*only return the jar file names back to caller*/
			List<String> nameList = new ArrayList<String>();
			// Only the last path part is returned, so a deployed ".../client.war/foo.jar" becomes
			// "foo.jar".
			for(File f : deployedFiles)
				nameList.add(f.getName());
			wireResult.setResultData(nameList);
			
		}
		return wireResult;
		
	}
	@Override
	public WireResult getJarDetails() {
		List<UploadJarsBean> uploadJarList=new ArrayList<UploadJarsBean>();
		hotfixfiles = new ArrayList<JarBean>();
	    clientfiles = new ArrayList<JarBean>();
	    intfiles = new ArrayList<JarBean>();
	    extfiles = new ArrayList<JarBean>();
	    pluginfiles = new ArrayList<JarBean>();
	    // All five directory lists go into one UploadJarsBean, sent back as a one-element list.
	    UploadJarsBean ujb = new UploadJarsBean();
		fileList(new File(hotfixDir), hotfixfiles);
		fileList(new File(clientDir), clientfiles);
		fileList(new File(intDir), intfiles);
		fileList(new File(externalDir), extfiles);
		fileList(new File(pluginDir), pluginfiles);
		ujb.setExternalBeans(extfiles);
		ujb.setClientBeans(clientfiles);
		ujb.setHotFixBeans(hotfixfiles);
		ujb.setPluginBeans(pluginfiles);
		ujb.setInternalBeans(intfiles);
		uploadJarList.add(ujb);
		WireResult result=new WireResult();
		result.setResultData(uploadJarList);
		return result;
		
	 }
	
	/**
	 * Recurses into subdirectories and adds their jars to the same flat list, so plugin subfolders
	 * such as translator land in the plugin list. listFiles returns null for a missing or
	 * unreadable directory, which adds nothing.
	 */
	private void fileList(final File dir,List<JarBean> beans){
    	
    	final File[] files = dir.listFiles();
    	if(files==null){
    		return;
    	}
    	JarBean bean;
    	for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
            	fileList(files[i],beans);
            }else {
            	if(files[i].getName().endsWith(".jar"))
            	{
            		bean = new JarBean();
            		bean.setName(files[i].getName());
                    bean.setSize(readableFileSize(files[i].length()));
                    bean.setDetails(getmanifesto(files[i]));
                    beans.add(bean);
            	}
            }
        }
    }
/**
 * Takes the 1024-based unit from the base-1024 logarithm. For 1536 bytes, log10(1536)/log10(1024)
 * is about 1.06, which truncates to 1, and 1536/1024 gives "1.5 KB". For 1023 the group is 0,
 * giving "1,023 B".
 */
private String readableFileSize(long size) {
			
		    if(size <= 0) return "0";
		    String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		    
		    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
  /**
   * Returns the manifest's main attributes as "name : value" lines. Any failure, including a jar
   * without a manifest (getManifest then returns null), is printed and yields an empty string. An
   * unreadable file is reported but still attempted.
   */
  private String getmanifesto(final File f){
	   
	  if(!f.canRead()) {
          System.err.println(f.getAbsolutePath()+": no such file");
      }
      String s1="";
      String s2="";
      String s="";
      try {
          StringBuilder sb = new StringBuilder();
          // try-with-resources closes the JarFile even when reading the attributes throws.
          try (JarFile jar = new JarFile(f)) {
              Manifest manifest = jar.getManifest();           
              Attributes mattr = manifest.getMainAttributes();
             
              for(final Object key : mattr.keySet()) {
                  s1 = key.toString();
                  s2 = mattr.getValue((Attributes.Name) key).toString(); 
                  sb.append(s1).append(" : ").append(s2).append("\n");
              }
          }
          s=sb.toString();
      } catch(Exception e) {
          System.err.println("Failed to read manifest for "+f.getAbsolutePath()+": "+e);
      }
	  return  s;
  }
private List<File> uploadJars(List<File> fileList,String uploadOption) throws Throwable 
{
		File fout = null;
		StringBuffer hotfixPath = new StringBuffer();
		StringBuffer externalPath = new StringBuffer();
		StringBuffer clientPath = new StringBuffer();
		List<File> deployedFiles = new ArrayList<File>();
		final String requestedOption = uploadOption;
		for (File file : fileList) 
		{
			// The name-based branches overwrite uploadOption, so each file starts again from the
			// caller's option.
			uploadOption = requestedOption;
			String name = file.getName();
			
			String currentDir = "";
			if("hotfix".equals(uploadOption))
			{
				// Under the "hotfix" option, names not starting with "hotfix" are skipped
				// entirely: not copied and not deleted.
				if(!name.startsWith("hotfix"))
				{
					continue;
				}
				// Wrapping in File and calling getName drops any directory part, so only the base
				// name reaches the target directory.
				fout = new File(hotfixDir + new File(name).getName());
				currentDir = hotfixDir;
				appendString(hotfixPath, hotfixDir, name);
			}
			else if("client".equals(uploadOption))
			{
				fout = new File(clientDir + new File(name).getName());
				currentDir = clientDir;
				appendString(clientPath, clientDir, name);	
			}
			else if ("external".equals(uploadOption))	
			{	
				fout = new File(externalDir + new File(name).getName());
				currentDir = externalDir;
				appendString(externalPath, externalDir, name);
			}
			else if ("translator".equals(uploadOption))	
			{	
				// mkdir creates only the last folder level. Unlike validator and marketdata, this
				// branch does not check for an existing non-directory at the path.
				currentDir = pluginDir + "translator" + File.separator;
				File currentDirectory = new File(currentDir);
				if(!currentDirectory.exists())
				{
					currentDirectory.mkdir();
				}
				fout = new File(currentDir +  new File(name).getName());
				
			}
			else if ("validator".equals(uploadOption))	
			{	
				currentDir = pluginDir + "validator" + File.separator;
				File currentDirectory = new File(currentDir);
				if(!currentDirectory.exists())
				{
					currentDirectory.mkdir();
				}
				else if(!currentDirectory.isDirectory())
				{
					throw new Exception("File name : " + currentDir + " already exists");
				}
				
				fout = new File(currentDir +  new File(name).getName());
			}
			else if ("marketdata".equals(uploadOption))	
			{	
				currentDir = pluginDir + "marketdata" + File.separator;
				File currentDirectory = new File(currentDir);
				if(!currentDirectory.exists())
				{
					currentDirectory.mkdir();
				}
				else if(!currentDirectory.isDirectory())
				{
					throw new Exception("File name : " + currentDir + " already exists");
				}
				
				fout = new File(currentDir +  new File(name).getName());
				
			}
			else if(name.contains("_t.jar") || name.contains("_t_s.jar"))
			{
				currentDir = pluginDir + "translator" + File.separator;
				uploadOption = "translator";
				File currentDirectory = new File(currentDir);
				if(!currentDirectory.exists())
				{
					currentDirectory.mkdir();
				}
				
				fout = new File(currentDir +  new File(name).getName());
			}
			else if(name.contains("_v.jar") || name.contains("_v_s.jar"))
			{
				currentDir = pluginDir + "validator" + File.separator;
				uploadOption = "validator";
				File currentDirectory = new File(currentDir);
				if(!currentDirectory.exists())
				{
					currentDirectory.mkdir();
				}
				
				fout = new File(currentDir +  new File(name).getName());
			}
			else if(name.startsWith("hotfix"))
			{
				fout = new File(hotfixDir + new File(name).getName());
				currentDir = hotfixDir;
				appendString(hotfixPath, hotfixDir, name);
			}
			else
			{
				fout = new File(clientDir + new File(name).getName());
				currentDir = clientDir;
				appendString(clientPath, clientDir, name);
			}
			
			//Backup file
			if(fout.exists())
			{
				backupFile(currentDir, fout.getName());
			}
			
			FileUtils.copyFile(file, fout);
			
			//sign jar file
			signJarFile(currentDir, name);
			
			//Add to deployedFiles
			deployedFiles.add(fout);
			
			// delete file from temp directory
			file.delete();
		}
		return deployedFiles;
}
/**
 * Passes the directory, file name and current time in milliseconds to the "group-move-jar-file"
 * target of bin/scripts/liveUpdate.xml.
 */
private void backupFile(String dirName,String fileName) throws Throwable
{
  	Properties properties = new Properties();
  	
  	properties.put("lib.dir", dirName);
  	properties.put("jar.file", fileName);
  	properties.put("backup.timestamp", Long.toString(System.currentTimeMillis()));
  	
  	final String XML_FILE = "liveUpdate.xml";
  	String buildFilePath = rootDir + File.separator + "bin" + File.separator + "scripts" + File.separator + XML_FILE;
  	AntCall.runTask("group-move-jar-file", properties, buildFilePath);
}

/**
 * Reads the key alias from LaunchProperties and Base64-decodes the two passwords from
 * EncryptedPasswordsLoader. It then runs the "sign-jar" target of the same build file against the
 * jceKeystore under the JBoss default conf directory.
 */
private void signJarFile(String dirName,String fileName) throws Throwable
{
  	Properties properties = new Properties();
  	EncryptedPasswordsLoader encryptedPasswords = EncryptedPasswordsLoader.getInstance();
  	String key_alias_value = LaunchProperties.getInstance().getPropertyValue("key_alias");
  	String key_password_value = Base64.decodeString(encryptedPasswords.getPassword("key_password"));
  	String keystore_password_value = Base64.decodeString(encryptedPasswords.getPassword("keystore_password"));
  	
  	properties.put("key_alias", key_alias_value);
  	properties.put("key_password", key_password_value);
  	properties.put("keystore", rootDir + File.separator + "bin" + File.separator + "jboss" + File.separator + "server"+File.separator+"default"+File.separator+"conf" +File.separator+"jceKeystore");
  	properties.put("keystore_password", keystore_password_value);
  	properties.put("lib.dir", dirName);
  	properties.put("jar.file", fileName);
  	
  	Log.warning(CLASSNAME, "signJarFile dirName = ", dirName);
  	Log.warning(CLASSNAME, "signJarFile fileName = ", fileName);
  	
  	final String XML_FILE = "liveUpdate.xml";
  	String buildFilePath = rootDir + File.separator + "bin" + File.separator + "scripts" + File.separator + XML_FILE;
  	AntCall.runTask("sign-jar", properties, buildFilePath);
}

/**
 * The duplicate check is a substring search of the whole buffer. If the buffer already holds
 * ".../aa.jar", appending "a.jar" is skipped because "a.jar" occurs inside "aa.jar".
 */
private void appendString(StringBuffer sb,String directoryName,String fileName)
{
	sb.append((sb.indexOf(fileName) != -1) ? "" : directoryName + fileName + File.pathSeparator);
}
	
}
