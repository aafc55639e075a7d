/*
 * Implements the file service on the local disk, building a File from each path string. Where an
 * IOException can arise, failure() turns it into a RemoteException that keeps the cause. Chunked
 * reads and getNumChunks share CHUNK_SIZE, so a caller first asks for the chunk count and then
 * reads indexes 0 to count minus one. The RMIIO methods wrap the same buffered streams that
 * getInputStream and getOutputStream open.
 */
package com.aldavio.library.filesystem.impl;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteOutputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteOutputStream;
import com.aldavio.library.filesystem.IFileSystemService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * {@link IFileSystemService} on the local disk.
 */
public class FileSystemServiceImpl implements IFileSystemService {

    /** Size of the download chunks: 64 KB. */
    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * Name prefix for temporary files and folders; File.createTempFile and
     * Files.createTempDirectory put them in the JVM's default temporary directory.
     */
    private static final String TMP_PREFIX = "filesystem";

    public FileSystemServiceImpl() {
    }

    public void copy(String source, String destination) throws RemoteException {
        File src = new File(source);
        File dst = new File(destination);
        try {
            // Folders are copied with all their content; anything that is not a folder goes to
            // copyFile.
            if (src.isDirectory()) {
                FileUtils.copyDirectory(src, dst);
            } else {
                FileUtils.copyFile(src, dst);
            }
        } catch (IOException e) {
            throw failure("Cannot copy " + source + " to " + destination, e);
        }
    }

    public boolean createNewFile(String path) throws RemoteException {
        try {
            return new File(path).createNewFile();
        } catch (IOException e) {
            throw failure("Cannot create file " + path, e);
        }
    }

    public boolean createNewFolder(String path) throws RemoteException {
        // mkdirs returns false both when the folder already exists and when it cannot be made, and
        // it throws nothing.
        return new File(path).mkdirs();
    }

    public String createTmpFile() throws RemoteException {
        try {
            return File.createTempFile(TMP_PREFIX, ".tmp").getAbsolutePath();
        } catch (IOException e) {
            throw failure("Cannot create a temporary file", e);
        }
    }

    public String createTmpFolder() throws RemoteException {
        try {
            return Files.createTempDirectory(TMP_PREFIX).toFile().getAbsolutePath();
        } catch (IOException e) {
            throw failure("Cannot create a temporary folder", e);
        }
    }

    public boolean delete(String path) throws RemoteException {
        File file = new File(path);
        // A missing path returns false at once, and deleteQuietly reports other failures as false
        // instead of throwing.
        if (!file.exists()) {
            return false;
        }
        return FileUtils.deleteQuietly(file);
    }

    public byte[] download(String path) throws RemoteException {
        try {
            // Loads the whole file into memory; for large files the chunked or RMIIO reads avoid
            // one huge array.
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw failure("Cannot read " + path, e);
        }
    }

    public byte[] downloadChunk(int chunkIndex, String path) throws RemoteException {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            // The cast to long comes before the multiply so large indexes cannot overflow: 40000 *
            // 65536 = 2,621,440,000, past Integer.MAX_VALUE.
            long offset = (long) chunkIndex * CHUNK_SIZE;
            // A negative index, or an offset at or past the end, is rejected; on an empty file
            // every index is rejected.
            if (chunkIndex < 0 || offset >= file.length()) {
                throw new IOException("No chunk " + chunkIndex + " in " + path);
            }
            // The last chunk is shorter: for a 150,000-byte file, chunk 2 starts at 131,072 and
            // holds 18,928 bytes.
            byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, file.length() - offset)];
            file.seek(offset);
            file.readFully(chunk);
            return chunk;
        } catch (IOException e) {
            throw failure("Cannot read chunk " + chunkIndex + " of " + path, e);
        } finally {
            // Closes the file on success and on failure alike.
            closeQuietly(file);
        }
    }

    public boolean exists(String path) throws RemoteException {
        return new File(path).exists();
    }

    public int getChunkSize() throws RemoteException {
        return CHUNK_SIZE;
    }

    public InputStream getInputStream(String path) throws RemoteException {
        try {
            return new BufferedInputStream(new FileInputStream(path));
        } catch (IOException e) {
            throw failure("Cannot open " + path, e);
        }
    }

    public int getNumChunks(String path) throws RemoteException {
        File file = new File(path);
        if (!file.isFile()) {
            // A folder or a missing path fails here instead of giving zero chunks.
            throw new RemoteException("No such file: " + path);
        }
        // Rounds up: (150,000 + 65,535) / 65,536 = 3 chunks, and an empty file gives 0, which
        // matches downloadChunk rejecting every index for it.
        return (int) ((file.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
    }

    public OutputStream getOutputStream(String path) throws RemoteException {
        try {
            // FileOutputStream creates or truncates the file; the caller must close the stream to
            // flush the buffer and release the file.
            return new BufferedOutputStream(new FileOutputStream(path));
        } catch (IOException e) {
            throw failure("Cannot write " + path, e);
        }
    }

    /**
     * The stream is exported for remote use when it is sent to a remote caller, and closes the
     * file when the reader closes it or reaches the end.
     */
    public RemoteInputStream getRMIIOInputStream(String path) throws RemoteException {
        return new SimpleRemoteInputStream(getInputStream(path));
    }

    /**
     * The stream is exported for remote use when it is sent to a remote caller, and closes the
     * file when the writer closes it.
     */
    public RemoteOutputStream getRMIIOOutputStream(String path) throws RemoteException {
        return new SimpleRemoteOutputStream(getOutputStream(path));
    }

    public File[] listFiles(String dirPath, FilenameFilter filter) throws RemoteException {
        File[] files = new File(dirPath).listFiles(filter);
        // File.listFiles gives null when the path is not a readable folder, so a missing folder
        // and an empty one both come back as an empty array.
        return files != null ? files : new File[0];
    }

    public File[] listFilesRecursively(String dirPath, FilenameFilter filter) throws RemoteException {
        List<File> found = new ArrayList<File>();
        collect(new File(dirPath), filter, found);
        return found.toArray(new File[found.size()]);
    }

    private void collect(File dir, FilenameFilter filter, List<File> found) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // The filter only decides what is added; sub-folders are searched even when the filter
            // rejects them, so matches inside them are still found.
            if (filter == null || filter.accept(dir, entry.getName())) {
                found.add(entry);
            }
            if (entry.isDirectory()) {
                collect(entry, filter, found);
            }
        }
    }

    private static RemoteException failure(String message, IOException cause) {
        // The cause's message is appended so a remote caller sees it, and the cause itself is
        // kept.
        return new RemoteException(message + ": " + cause.getMessage(), cause);
    }

    private static void closeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
