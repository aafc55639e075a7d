package com.aldavio.library.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exchanges Java-serialized objects with servlets over HTTP or HTTPS. The client POSTs one
 * serialized object and reads the serialized reply; the servlet reads the request object with
 * {@link #getRequestObject(HttpServletRequest)} and answers with
 * {@link #sendResponse(HttpServletResponse, Serializable)}.
 */
public final class ServletUtil {

    private static final String CONTENT_TYPE = "application/x-java-serialized-object";

    /**
     * The classes a client's request may hold: the application's own (its configuration
     * descriptors included) and the JDK's value, collection and color classes.
     */
    private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter(
        "com.aldavio.**;com.indigo.**;configdescriptor.**;java.lang.*;java.util.**;java.math.*;java.awt.Color;!*");

    private ServletUtil() {
    }

    /**
     * POSTs the serialized object to the URL.
     *
     * @return a stream of the reply; the caller reads the reply object and closes the stream
     * @throws IOException if the request fails or the server answers with an HTTP error
     */
    public static ObjectInputStream postObjects(String url, Serializable request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", CONTENT_TYPE);
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(connection.getOutputStream()));
        try {
            out.writeObject(request);
        } finally {
            out.close();
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("Server returned HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
        }
        InputStream in = connection.getInputStream();
        try {
            return new ObjectInputStream(new BufferedInputStream(in));
        } catch (IOException e) {
            in.close();
            connection.disconnect();
            throw e;
        }
    }

    /**
     * POSTs the serialized object to the URL and reads the reply object.
     */
    public static Serializable postAndRetrieveObjects(String url, Serializable request)
        throws IOException, ClassNotFoundException {
        ObjectInputStream in = postObjects(url, request);
        try {
            return (Serializable) in.readObject();
        } finally {
            in.close();
        }
    }

    /** Reads the serialized object that the client posted, refusing classes outside {@link #REQUEST_FILTER}. */
    public static Object getRequestObject(HttpServletRequest request) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(request.getInputStream()));
        in.setObjectInputFilter(REQUEST_FILTER);
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the object, serialized, as the response body. The object is serialized before
     * anything is written, so a failure leaves the response untouched.
     */
    public static void sendResponse(HttpServletResponse response, Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        response.setContentType(CONTENT_TYPE);
        response.setContentLength(bytes.size());
        OutputStream body = response.getOutputStream();
        bytes.writeTo(body);
        body.flush();
    }
}
