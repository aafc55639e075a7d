package com.aldavio.admin.util;

import com.indigo.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * This is a utility class used for ZIp/Unzip Operations
 *
 */
public class ZipFileUtil {

	/**
	 * This method is used to zip files
	 * @param filePaths Files to be Zipped
	 * @param destZipPath Final Destination path of the Zip File
	 * @return String : Final Zip File Location
	 */
	public static String zipFiles(Set<String> filePaths, String destZipPath) throws Exception {

		// Missing destination or sources, or an empty set, returns null and creates no file.
		if ((destZipPath == null) || (filePaths == null) || (filePaths.isEmpty())) {
			return null;
		}

		FileInputStream fileInputStream = null;
		// Each entry is named by the file's base name only. Two paths with the same base name give
		// a duplicate entry name, which ZipOutputStream rejects with a ZipException.
		String[] filesToZip = filePaths.toArray(new String[] {});
		try (FileOutputStream fileOutputStream = new FileOutputStream(destZipPath);
				ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {

			byte[] buffer = new byte[1024];

			for (int i = 0; i < filesToZip.length; i++) {
				File file = new File(filesToZip[i]);
				fileInputStream = new FileInputStream(file);
				// begin writing a new ZIP entry, positions the stream to the
				// start of the entry data
				zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
				int length;
				while ((length = fileInputStream.read(buffer)) > 0) {
					zipOutputStream.write(buffer, 0, length);
				}
				zipOutputStream.closeEntry();
				// Each input is closed once its entry is written, so only the file being copied
				// when a failure occurs is still open for the finally block.
				fileInputStream.close();
			}

		} catch (Exception e) {
			Log.error(ZipFileUtil.class.getName(), "zipFiles",
					"Exception while creating Zip File");
			throw e;
		} finally {
			// Closes the input that was open if the loop threw partway through a file.
			IOUtils.closeQuietly(fileInputStream);
		}

		return destZipPath;

	}

	/**
	 * This method is used to unzip the file
	 * @param zipPath Path of the Zip to be unzipped
	 * @return String : Output dir
	 * @throws IOException
	 */
	public static String unZipFile(String zipPath) throws IOException {
		if (zipPath == null) {
			return null;
		}
		// The output dir is the zip path minus its last four characters, e.g. "/data/pkg.zip"
		// gives "/data/pkg". A path shorter than four characters throws
		// StringIndexOutOfBoundsException.
		String optPutdir = zipPath.substring(0, zipPath.length() - 4);
		return unzipFile(zipPath, optPutdir);

	}

	/**
	 * This method is used to unzip the file
	 * @param filePath Path of the Zip to be unzipped
	 * @param outPutDir OutPut Directory of the un zipped files
	 * @return String : Output dir
	 * @throws IOException
	 */
	public static String unzipFile(String filePath, String outPutDir) throws IOException {

		if ((filePath == null) || (outPutDir == null)) {
			return null;
		}

		File srcFile = new File(filePath);
		// Creating file instance for jar extract destination
		final File temp = new File(outPutDir);
		// mkdir creates only the last path level, and its result is not checked.
		temp.mkdir();

		ZipFile zipFile = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {

			zipFile = new ZipFile(srcFile);

			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();

				File destinationPath = new File(outPutDir, entry.getName());
				// reject entries that would be written outside the output directory
				String targetDir = temp.getCanonicalPath();
				// Both sides are canonicalised so that ".." segments and symlinks are resolved
				// before the containment check.
				String destination = destinationPath.getCanonicalPath();
				// The separator suffix stops a sibling such as "/out2" from passing as inside
				// "/out".
				if (!destination.equals(targetDir)
						&& !destination.startsWith(targetDir + File.separator)) {
					throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
				}
				// Every entry gets its parent directories. A directory entry also gets its own
				// folder, even when no file is written beneath it.
				destinationPath.getParentFile().mkdirs();

				if (entry.isDirectory()) {
					destinationPath.mkdirs();
					continue;
				} else {
					Log.debug(ZipFileUtil.class.getName(), "unzipFile",
							"Extracting file: " + destinationPath);
				}

				bis = new BufferedInputStream(zipFile.getInputStream(entry));

				int currentByte;
				// establish buffer for writing file
				byte[] buffer = new byte[1024];

				// write the current file to disk
				fos = new FileOutputStream(destinationPath);
				bos = new BufferedOutputStream(fos, 1024);

				// read and write until last byte is encountered
				while ((currentByte = bis.read(buffer, 0, 1024)) != -1) {
					bos.write(buffer, 0, currentByte);
				}
				// Streams are closed per entry. The finally block covers the last pair if a copy
				// fails.
				bos.close();
				bis.close();
			}
		} catch (IOException ioe) {
			Log.error(ZipFileUtil.class.getName(), "unzipFile",
					"Exception while extracting Zip File" + ioe.getMessage());
			throw ioe;
		} finally {

			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException ioe) {
				Log.error(ZipFileUtil.class.getName(), "unzipFile",
						"Exception while closing Zip File:");
				// An IOException from close propagates in place of any exception raised in the try
				// body.
				throw ioe;
			}

			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(bis);

		} // try-catch-finally

		return outPutDir;

	}

	public static List<File> getAllJarFiles(String srcFile, FilenameFilter filter)
			throws IOException {

		String path = System.getProperty("java.io.tmpdir");
		// The current millis in the name keeps repeated calls from sharing one extraction
		// directory.
		File file = new File(path + File.separator + "tempExtract"
				+ Long.toString(System.currentTimeMillis()));
		file.mkdir();

		String extratctedPath = ZipFileUtil.unzipFile(srcFile, file.getAbsolutePath());
		File extractedLocation = new File(extratctedPath);
		File fileList[] = {};

		// Only direct children of the extraction root are listed, and the filter applies to them
		// alone.
		if (extractedLocation.isDirectory()) {
			if (filter != null) {
				fileList = extractedLocation.listFiles(filter);
			} else {
				fileList = extractedLocation.listFiles();
			}
		}

		int count = 0;
		while (count < fileList.length) {
			// Listed files are removed only when the JVM exits normally.
			fileList[count].deleteOnExit();
			count++;
		}

		return Arrays.asList(fileList);
	}
}
