/*
 * Finds the engine's persistence services through java.util.ServiceLoader once, at construction,
 * and exposes them by getter. A PersisterSwitch is required, and in data store mode its persister
 * Persistence is also required and initialized. Error-data services are sorted by getSchema into
 * the "event" and "effector" slots, and both must be found; the MySQLServiceLoader is optional and
 * may stay null. A missing required service makes the constructor throw a StateEngineException.
 */
package jp.co.allatia.stateengine.persist;

import java.util.Iterator;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.datom.variant.MySQLServiceLoader;
import jp.co.allatia.stateengine.performance.AllatiaProperties;

public class ServiceLoader {

    // 永続化サービス提供
    private Persistence persisterPersistence;
    // 永続化サービス提供
    private ErrorDataPersistence illegalEventPersistence;
    // 永続化サービス提供
    private ErrorDataPersistence efftctorPersistence;
    // 永続化サービス提供
    private PersisterSwitch persisterSwitch;
    // 永続化サービス提供
    private MySQLServiceLoader mySQLServiceLoader;

    /**
     * ServiceにPersisterサービス一覧を取得する
     */
    public ServiceLoader() {
        // Only the first PersisterSwitch provider is used; any others are ignored.
        Iterator<PersisterSwitch> iterator = java.util.ServiceLoader.load(PersisterSwitch.class).iterator();
        if (iterator.hasNext()) {
            PersisterSwitch service = iterator.next();
            persisterSwitch = service;
        }
        if (persisterSwitch == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "persisterSwitch サービスみつかりませんでした。");
        }

        // Outside data store mode, persisterPersistence stays null, so getPersisterPersistence
        // returns null.
        if (AllatiaProperties.isDataStoreMode()) {
            persisterPersistence = persisterSwitch.getPersistence();
            if (persisterPersistence == null) {
                throw new StateEngineException(ErrorKind.OTHER_ERROR, "persister サービスみつかりませんでした。");
            }
            persisterPersistence.init();
        }
        // A provider is initialized only if its schema is "event" or "effector", and all other
        // providers are skipped. A later provider with the same schema replaces the earlier one,
        // after both have been initialized.
        for (ErrorDataPersistence service : java.util.ServiceLoader.load(ErrorDataPersistence.class)) {
            if ("event".equals(service.getSchema())) {
                service.init();
                illegalEventPersistence = service;
            } else if ("effector".equals(service.getSchema())) {
                service.init();
                efftctorPersistence = service;
            }
        }
        if (illegalEventPersistence == null || efftctorPersistence == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "error data サービスみつかりませんでした。");
        }

        // mySQLServiceLoader
        Iterator<MySQLServiceLoader> mySQLIterator = java.util.ServiceLoader.load(MySQLServiceLoader.class).iterator();
        // This provider is optional: with none found, mySQLServiceLoader stays null and no error
        // is raised.
        if (mySQLIterator.hasNext()) {
            MySQLServiceLoader service = mySQLIterator.next();
            mySQLServiceLoader = service;
        }
    }

    /**
     * getter
     *
     * @return the illegalEventPersistence
     */
    public ErrorDataPersistence getIllegalEventPersistence() {
        return illegalEventPersistence;
    }
    /**
     * getter
     *
     * @return the efftctorPersistence
     */
    public ErrorDataPersistence getEfftctorPersistence() {
        return efftctorPersistence;
    }

    /**
     * getter
     *
     * @return the persister
     */
    public Persistence getPersisterPersistence() {
        return persisterPersistence;
    }

    /**
     * getter
     *
     * @return the persisterSwitch
     */
    public PersisterSwitch getPersisterSwitch() {
        return persisterSwitch;
    }
    /**
     * getter
     *
     * @return the mySQLServiceLoader
     */
    public MySQLServiceLoader getMySQLServiceLoader() {
        return mySQLServiceLoader;
    }
}
