package com.aldavio.library.filesystem;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteOutputStream;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * Access to the files of the machine that runs the service, so that it can be used remotely.
 * Paths are paths on that machine. Failures are reported as RemoteException.
 * <p>
 * Remote callers move file content with {@link #download(String)}, the chunked
 * {@link #downloadChunk(int, String)}, or the RMIIO streams; {@link #getInputStream(String)} and
 * {@link #getOutputStream(String)} are only usable in the service's own process.
 */
public interface IFileSystemService {

    /** Copies a file, or a folder with its content, replacing the destination. */
    void copy(String source, String destination) throws RemoteException;

    /** @return true if the file was created, false if it already existed */
    boolean createNewFile(String path) throws RemoteException;

    /** Creates the folder and any missing parents; @return true if it was created */
    boolean createNewFolder(String path) throws RemoteException;

    /** Creates a new empty temporary file; @return its path */
    String createTmpFile() throws RemoteException;

    /** Creates a new empty temporary folder; @return its path */
    String createTmpFolder() throws RemoteException;

    /** Deletes a file, or a folder with its content; @return true if it was deleted */
    boolean delete(String path) throws RemoteException;

    /** @return the whole content of the file */
    byte[] download(String path) throws RemoteException;

    /** @return chunk number chunkIndex (from 0) of the file, see {@link #getChunkSize()} */
    byte[] downloadChunk(int chunkIndex, String path) throws RemoteException;

    boolean exists(String path) throws RemoteException;

    /** @return the size in bytes of the chunks of {@link #downloadChunk(int, String)} */
    int getChunkSize() throws RemoteException;

    InputStream getInputStream(String path) throws RemoteException;

    /** @return the number of chunks of the file */
    int getNumChunks(String path) throws RemoteException;

    OutputStream getOutputStream(String path) throws RemoteException;

    /** @return a stream of the file's content that can be read remotely */
    RemoteInputStream getRMIIOInputStream(String path) throws RemoteException;

    /** @return a stream that writes the file (replacing it) and can be written remotely */
    RemoteOutputStream getRMIIOOutputStream(String path) throws RemoteException;

    /** @return the entries of the folder accepted by the filter (all when it is null) */
    File[] listFiles(String dirPath, FilenameFilter filter) throws RemoteException;

    /** @return the entries of the folder and of all its sub-folders accepted by the filter */
    File[] listFilesRecursively(String dirPath, FilenameFilter filter) throws RemoteException;
}
