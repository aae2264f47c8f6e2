/*
 * Finds the engine's plugin services through the JDK service loader and holds them for the rest of
 * the framework to read through getters. The constructor does all the work in a fixed order: the
 * persister switch first, then the data store only when data store mode is on, then the two error
 * data stores chosen by schema. Each selected service is initialised here before any getter can
 * return it. If a required service cannot be found, construction fails with a
 * StateEngineException.
 */
package jp.co.allatia.stateengine.persist;

import java.util.Iterator;

import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.performance.AllatiaProperties;

/**
 * フレームワーク上プラグインクラスのロード
 *
 */
public class ServiceLoader {
    /**
     * イベントエラーデータ管理
     */
    private ErrorDataPersistence illegalEventPersistence;
    /**
     * アクションエラーデータ管理
     */
    private ErrorDataPersistence efftctorPersistence;
    /**
     * データストア
     */
    private Persistence persisterPersistence;
    /**
     * DataStoreスィッチ
     */
    private PersisterSwitch persisterSwitch;

    /**
     * Loaderコンストラクター
     */
    public ServiceLoader() {
        java.util.ServiceLoader<PersisterSwitch> persisterSwitchLoader = java.util.ServiceLoader
                .load(PersisterSwitch.class);
        Iterator<PersisterSwitch> it = persisterSwitchLoader.iterator();
        // Only the first switch provider found is used; any further providers are ignored.
        if (it.hasNext()) {
            PersisterSwitch service = it.next();
            persisterSwitch = service;
        }
        // With no provider registered the loader cannot continue, so construction stops here.
        if (persisterSwitch == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "persisterSwitch サービスみつかりませんでした。");
        }

        // 永続化が有効の場合
        if (AllatiaProperties.isDataStoreMode()) {
            // The data store is not loaded directly; it comes from the switch chosen above.
            persisterPersistence = persisterSwitch.getPersistence();
            if (persisterPersistence == null) {
                throw new StateEngineException(ErrorKind.OTHER_ERROR, "persister サービスみつかりませんでした。");
            }
            // init runs once, here, before the store is handed out.
            persisterPersistence.init();
        }

        java.util.ServiceLoader<ErrorDataPersistence> errorDataLoader = java.util.ServiceLoader
                .load(ErrorDataPersistence.class);
        // Every provider is checked; those whose schema is neither "event" nor "effector" are
        // skipped. If two share a schema, both are initialised and the later one is kept.
        for (ErrorDataPersistence service : errorDataLoader) {
            if ("event".equals(service.getSchema())) {
                service.init();
                illegalEventPersistence = service;
            } else if ("effector".equals(service.getSchema())) {
                service.init();
                efftctorPersistence = service;
            }
        }

        // Both schemas are required, so a single missing one stops construction.
        if (illegalEventPersistence == null || efftctorPersistence == null) {
            throw new StateEngineException(ErrorKind.OTHER_ERROR, "error data サービスみつかりませんでした。");
        }
    }

    /**
     * イベントエラーデータ管理の取得
     *
     * @return イベントエラーデータ管理
     */
    public ErrorDataPersistence getIllegalEventPersistence() {
        return illegalEventPersistence;
    }

    /**
     * アクションエラーデータ管理の取得
     *
     * @return アクションエラーデータ管理
     */
    public ErrorDataPersistence getEfftctorPersistence() {
        return efftctorPersistence;
    }

    /**
     * データストアの取得
     *
     * @return データストア
     */
    public Persistence getPersisterPersistence() {
        // Returns null when data store mode is off, because the field is only set in that case.
        return persisterPersistence;
    }

    /**
     * DataStoreスィッチの取得
     *
     * @return DataStoreスィッチ
     */
    public PersisterSwitch getPersisterSwitch() {
        return persisterSwitch;
    }

}
