package com.aldavio.library.filesystem.io;

import com.healthmarketscience.rmiio.RemoteOutputStream;
import com.healthmarketscience.rmiio.RemoteOutputStreamClient;
import com.aldavio.library.filesystem.IFileSystemService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies local files to the machine of an {@link IFileSystemService}.
 */
public class FileUploader {

    private final IFileSystemService fileSystemService;

    private FileUploader(IFileSystemService fileSystemService) {
        this.fileSystemService = fileSystemService;
    }

    /** An uploader to the given service. */
    public static FileUploader getInstance(IFileSystemService fileSystemService) {
        if (fileSystemService == null) {
            throw new IllegalArgumentException("fileSystemService cannot be null");
        }
        return new FileUploader(fileSystemService);
    }

    /**
     * Copies the file into a new temporary file of the service's machine.
     *
     * @return the path of the copy on the service's machine
     */
    public String uploadToTemp(File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("No such file: " + file.getAbsolutePath());
        }
        String remotePath = fileSystemService.createTmpFile();
        RemoteOutputStream remoteOut = fileSystemService.getRMIIOOutputStream(remotePath);
        OutputStream out = RemoteOutputStreamClient.wrap(remoteOut);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                out.close();
            }
        }
        return remotePath;
    }
}
