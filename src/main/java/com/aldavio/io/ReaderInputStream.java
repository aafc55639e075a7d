package com.aldavio.io;

import java.io.Reader;

/**
 * An InputStream over the characters of a Reader, encoded in the given charset.
 */
public class ReaderInputStream extends org.apache.commons.io.input.ReaderInputStream {

    @SuppressWarnings("deprecation")
    public ReaderInputStream(Reader reader, String charsetName) {
        super(reader, charsetName);
    }
}
