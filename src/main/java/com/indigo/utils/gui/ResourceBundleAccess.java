/*
 * Lazily creates one shared holder of the application's message bundle and looks texts up in it.
 * When the bundle or the key is missing, the lookup gives back the key itself.
 */
package com.indigo.utils.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.indigo.utils.Log;

/**
 * Access to the application's message texts (bundle <code>com/indigo/utils/gui/messages</code>).
 * A key without a text is returned as it is.
 */
public final class ResourceBundleAccess {

    private static final String BUNDLE = "com.indigo.utils.gui.messages";

    private static ResourceBundleAccess instance;

    private final ResourceBundle bundle;

    /**
     * A missing bundle is only logged; bundle stays null, and each lookup then returns its key.
     */
    private ResourceBundleAccess() {
        ResourceBundle b = null;
        try {
            b = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException e) {
            Log.warning(ResourceBundleAccess.class.getName(), "init", "Message bundle not found: " + BUNDLE);
        }
        bundle = b;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized ResourceBundleAccess getInstance() {
        if (instance == null) {
            instance = new ResourceBundleAccess();
        }
        return instance;
    }

    public String getString(String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }
}
