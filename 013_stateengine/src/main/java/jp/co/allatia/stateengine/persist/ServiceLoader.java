/*
 * Builds and initializes the persistence services once, in the constructor, and exposes them
 * through getters. The main persister is created by reflection only when persister.db is
 * "datastore"; otherwise its getter returns null. Error-data services are discovered with
 * java.util.ServiceLoader and assigned by their schema.
 */
package jp.co.allatia.stateengine.persist;

import java.util.Iterator;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.util.ReflectUtils;

public class ServiceLoader {

	private Persistence persisterPersistence;
	private ErrorDataPersistence illegalEventPersistence;
	private ErrorDataPersistence efftctorPersistence;
	public ServiceLoader(){
		if ("datastore".equals(AllatiaProperties.getPersister_db())) {
			// The class is chosen by name at runtime, and init runs before the instance is kept.
			persisterPersistence = (Persistence) ReflectUtils.newInstance("jp.co.allatia.stateengine.persist.DatastoreDao");
			persisterPersistence.init();
		}
		if ("datastore".equals(AllatiaProperties.getPersister_db()) 
				&& persisterPersistence == null) {
			throw new StateEngineException(ErrorKind.OTHER_ERROR,"persister サービスみつかりませんでした。");	
		}
		// Every registered ErrorDataPersistence provider is instantiated. One whose schema is
		// "event" or "effector" is initialized and stored, a later match for the same schema
		// replaces the earlier one, and any other schema is ignored.
		Iterator<ErrorDataPersistence> services = java.util.ServiceLoader.load(ErrorDataPersistence.class).iterator();
		while(services.hasNext()){
			ErrorDataPersistence service = services.next();
			if ("event".equals(service.getSchema())) {
				service.init();
				illegalEventPersistence = service;
			} else if ("effector".equals(service.getSchema())) {
				service.init();
				efftctorPersistence = service;
			}
		}
		// Both schemas are required, so a missing one makes the constructor throw
		// StateEngineException.
		if (illegalEventPersistence == null || efftctorPersistence == null) {
			throw new StateEngineException(ErrorKind.OTHER_ERROR, "error data サービスみつかりませんでした。");			
		}
	}
	public ErrorDataPersistence getIllegalEventPersistence(){
		return illegalEventPersistence;
	}
	public ErrorDataPersistence getEfftctorPersistence(){
		return efftctorPersistence;
	}
	public Persistence getPersisterPersistence() {
		return persisterPersistence;
	}
}
