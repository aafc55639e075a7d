package com.indigo.utils.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.indigo.utils.Log;

/**
 * Loads images from the class path. A path may be given with or without a leading "/". An image
 * that is not on the class path loads as null.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Image loadAsImage(String path) {
        URL url = find(path);
        return url == null ? null : Toolkit.getDefaultToolkit().createImage(url);
    }

    public static Icon loadAsIcon(String path) {
        URL url = find(path);
        return url == null ? null : new ImageIcon(url);
    }

    private static URL find(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        String absolute = path.startsWith("/") ? path : "/" + path;
        URL url = ImageLoader.class.getResource(absolute);
        if (url == null) {
            Log.debug(ImageLoader.class.getName(), "find", "Image not found on the class path: " + path);
        }
        return url;
    }
}
