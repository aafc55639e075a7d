/*
 * Wraps the loading of the shared object collection as a service. start() calls the static getter
 * on SharedObjectCollectionSource only to trigger the load, then logs a notice, and stop() does
 * nothing.
 */
package com.aldavio.configuration.services;

import com.indigo.utils.Log;
import com.aldavio.library.util.AbstractService;
import com.aldavio.utils.SharedObjectCollectionSource;

public class LoadSharedObjectCollectionService extends AbstractService {



	public static final String LOAD_SHARED_OBJECT_COLLECTION_SERVICE = "LOAD_SHARED_OBJECT_COLLECTION_SERVICE";


	public LoadSharedObjectCollectionService() {
		// The public constant doubles as the identifier handed to the base class, so other code
		// can refer to this service by it.
		super(LOAD_SHARED_OBJECT_COLLECTION_SERVICE, "Loading Shared Object Collection", "Automatic");
	}

	@Override
	public void start() throws Exception {

		// Called only for its side effect of loading the collection
		SharedObjectCollectionSource.getSharedObjectCollection() ;
		// Reached only if the getter returns normally; an exception from the load leaves start()
		// before the notice is logged.
		Log.notice(LoadSharedObjectCollectionService.class.getName() , "start" , "Shared Object Collection Loaded Succesfully");

	}

	@Override
	public void stop() throws Exception {

	}

}
