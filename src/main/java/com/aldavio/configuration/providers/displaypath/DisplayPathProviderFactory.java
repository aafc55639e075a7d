package com.aldavio.configuration.providers.displaypath;

public class DisplayPathProviderFactory {
	/**
	 * Returns the shared file based display path provider.
	 * 
	 * @return the display path provider in use
	 */
	public static IDisplayPathProvider getDisplayPathProvider(){
		// Always the file-based singleton; PropertyFileDisplayPathProvider is never returned here.
		return FileBasedDisplayPathProvider.getInstance();
	}
}
