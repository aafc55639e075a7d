/*
 * Maps a config description key to its display path.
 */
package com.aldavio.configuration.providers.displaypath;

/**
 * For Display Paths.
 */
public interface IDisplayPathProvider {

	String getDisplayPath(String cdKey);
}
