/*
 * Implements IWebFileSystemService by forwarding every method, with the same arguments, to one
 * FileSystemServiceImpl and returning its result unchanged; no logic of its own is added.
 */
package com.aldavio.admin.services;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteOutputStream;
import com.aldavio.library.filesystem.IFileSystemService;
import com.aldavio.library.filesystem.impl.FileSystemServiceImpl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

public class WebFileSystemImpl implements IWebFileSystemService
{
	/**
	 * Created by the field initializer, so each WebFileSystemImpl has its own delegate, and every
	 * call on that instance shares it.
	 */
	IFileSystemService fileSystemServiceImpl = new FileSystemServiceImpl();

	@Override
	public void copy(String source, String destination) throws RemoteException {
		fileSystemServiceImpl.copy(source, destination);
		
	}

	@Override
	public boolean createNewFile(String path) throws RemoteException {
		return fileSystemServiceImpl.createNewFile(path);
	
	}

	@Override
	public boolean createNewFolder(String path) throws RemoteException {
		return fileSystemServiceImpl.createNewFolder(path);
	}

	@Override
	public String createTmpFile() throws RemoteException {
		return fileSystemServiceImpl.createTmpFile();
	}

	@Override
	public String createTmpFolder() throws RemoteException {
		return fileSystemServiceImpl.createTmpFolder();
	}

	@Override
	public boolean delete(String path) throws RemoteException {
		return fileSystemServiceImpl.delete(path);

	}

	@Override
	public byte[] download(String path) throws RemoteException {
		return fileSystemServiceImpl.download(path);
	}

	/**
	 * Chunked download is split over three calls: downloadChunk, getNumChunks and getChunkSize.
	 * How chunk indexes map to byte ranges is up to the delegate.
	 */
	@Override
	public byte[] downloadChunk(int chunkIndex, String path) throws RemoteException {
		return fileSystemServiceImpl.downloadChunk(chunkIndex, path);
	}

	@Override
	public boolean exists(String path) throws RemoteException {
		return fileSystemServiceImpl.exists(path);
	}

	@Override
	public int getChunkSize() throws RemoteException {
		return fileSystemServiceImpl.getChunkSize();
	}

	@Override
	public InputStream getInputStream(String path) throws RemoteException {
		return fileSystemServiceImpl.getInputStream(path);
	}

	@Override
	public int getNumChunks(String path) throws RemoteException {
		return fileSystemServiceImpl.getNumChunks(path);
	}

	@Override
	public OutputStream getOutputStream(String path) throws RemoteException {
		return fileSystemServiceImpl.getOutputStream(path);
	}

	/**
	 * The RMIIO variants hand out remote stream objects from the rmiio library, while
	 * getInputStream and getOutputStream return plain java.io streams.
	 */
	@Override
	public RemoteInputStream getRMIIOInputStream(String path) throws RemoteException {
		return fileSystemServiceImpl.getRMIIOInputStream(path);
	}

	@Override
	public RemoteOutputStream getRMIIOOutputStream(String path) throws RemoteException {
		return fileSystemServiceImpl.getRMIIOOutputStream(path);
	}

	/**
	 * The delegate's File array is returned as is, and the same applies to the recursive variant.
	 */
	@Override
	public File[] listFiles(String dirPath, FilenameFilter filter) throws RemoteException {
		return fileSystemServiceImpl.listFiles(dirPath, filter);
	}

	@Override
	public File[] listFilesRecursively(String dirPath, FilenameFilter filter) throws RemoteException {
		return fileSystemServiceImpl.listFilesRecursively(dirPath, filter);
	}



}
