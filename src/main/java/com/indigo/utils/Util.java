package com.indigo.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * General file helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * Writes the bytes to the file, replacing what it held. The parent directory must exist.
     */
    public static void writeToFile(String path, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
