/*
 * Supplies state-engine DSL models by picking the version in effect today and caching both that
 * choice and the loaded models. On construction it reads dslLoader.properties for the refresh
 * interval and finds a DslService implementation by scanning for an annotation. versionCache asks
 * that service for every version and its start date, and dslCache loads and license-checks the
 * model for a key that versionCache builds. Callers are expected to call getDslVerion first and
 * pass its result to getDsl, because dslCache splits the key as date followed by version. A single
 * instance is shared through getInstance.
 */
package jp.co.allatia.stateengine.dsl.loader;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.allatia.stateengine.annotation.DslLoad;
import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.dsl.utils.DESUtils;
import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.AuthenticationException;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.util.ClassUtil;
import jp.co.allatia.stateengine.util.PropertiesHolder;
import jp.co.allatia.stateengine.util.PropertiesUtils;
import jp.co.allatia.stateengine.util.ReflectUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DSLプロバイダー クラス
 *
 */
public class DslProvider {

    private static final Logger log = LogManager.getLogger(DslProvider.class);

    private static final String packetName = "jp.co.allatia.stateengine.dsl.loader";

    private static final String loaderDef = "dslLoader.properties";

    private DslService dslService;

    /**
     * Defaults to 60 minutes; this initializer runs before the instance initializer block below,
     * so a configured loadInterval overwrites it.
     */
    private int interval = 60;

    private DslProvider() {
    }

    // versionCacheの生成前に実行されるよう、初期化ブロックで読み込む
    {
    	// DSLLoader用のプロパティ読み込み
        if (StringUtils.isNotEmpty(System.getenv().get("CONF"))) {
            // 外部プロパティー ファイルあり
        	File file = new File(System.getenv().get("CONF") + File.separator + loaderDef);
    		// When CONF is set but the file is absent, nothing is loaded here and the bundled
    		// resource is not tried either.
    		if (file.exists()) {
    			PropertiesUtils.load(System.getenv().get("CONF") + File.separator + loaderDef);
    		}
        } else {
    		// 外部プロパティー ファイルなし
    		// 内部プロパティー ファイル
    		InputStream in = this.getClass().getResourceAsStream("/" + loaderDef);
    		if (in != null) {
    			PropertiesUtils.load(in);
    		}
        }

        String defInterval = null;
        // A value kept per file under dslLoader.properties wins over the shared property lookup.
        if (PropertiesHolder.getThreadInstance().getPropertyFileMap().containsKey(loaderDef)) {
        	defInterval = PropertiesHolder.getThreadInstance().getPropertyFileMap().get(loaderDef).get("loadInterval");
        } else {
        	defInterval = PropertiesUtils.getProperty("loadInterval");
        }
        if (defInterval != null) {
        	// Must be a whole number of minutes; a non-numeric value makes Integer.valueOf throw,
        	// and construction fails.
        	this.interval = Integer.valueOf(defInterval);
        	log.debug("interval設定値（分）:" +  defInterval);
        } else {
        	log.warn(loaderDef + "を見つからなかったです。intervalのデフォルト値60分を利用します。");
        }

    	// The service must exist before either cache loader runs, since both loaders call
    	// dslService.
    	dslService = getDslService();

    }

    /**
     * refreshAfterWrite reloads the entry on the first access after the interval has passed; until
     * then the cached version string is returned without calling the service.
     */
    private LoadingCache<String, String> versionCache = CacheBuilder.newBuilder().refreshAfterWrite(this.interval, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<String, String>() {
				public void onRemoval(RemovalNotification<String, String> notification) {
					if(log.isDebugEnabled()) {
						log.debug("該当バージョンが無効になりました。 version:" + notification.getValue());
					}
				}
            }).build(
                    new CacheLoader<String, String>() {
						@Override
						public String load(String key) throws Exception {
							String todayStr = ThreadLocalTimeTag.getThreadInstance().getTodayStr();
							if(log.isDebugEnabled()) {
								log.debug("Dslバージョン情報取得します。現在日付：" + todayStr);
							}
							Map<String, String> verInfoMap = dslService.getDslVersion(todayStr);
							if(log.isDebugEnabled()) {
								log.debug("Dslバージョン情報取得しました。 version:" + verInfoMap);
							}
							List<String> list = Lists.newArrayList();
							for (Map.Entry<String, String> entry: verInfoMap.entrySet()) {
								// Keeps only versions whose start date is today or earlier,
								// compared as strings, so the dates must use the same fixed-width
								// format as todayStr.
								if(todayStr.compareTo(entry.getValue()) >= 0) {
									list.add(entry.getKey() + "#" +entry.getValue());
								}
							}
							String ver = null;
							String effectiveStartDate = null;
							if (list.size() > 0) {
								// Sorting the version#date strings orders them by version text
								// first, so the last entry is the highest version string among
								// those already in effect. For example, {1.0=20200101,
								// 2.0=20300101} with today 20250101 keeps only 1.0#20200101,
								// giving ver 1.0 and date 20200101.
								Collections.sort(list);
								String[] verInfo = list.get(list.size() - 1).split("#");
								ver = verInfo[0];
								effectiveStartDate = verInfo[1];
							}
							if(log.isDebugEnabled()) {
								log.debug("Dslバージョン。 version:" + ver + " effectiveStartDate:" + effectiveStartDate);
							}
							// The date comes first in the returned key, as in 202001011.0, which
							// is the layout dslCache expects.
							return effectiveStartDate+ver;
						}
            });

    /**
     * No expiry or size limit is set, so each model stays cached once loaded and its license check
     * runs only on that first load.
     */
    private LoadingCache<String, DslModel> dslCache = CacheBuilder.newBuilder()
            .removalListener(new RemovalListener<String, DslModel>() {
            	@Override
                public void onRemoval(RemovalNotification<String, DslModel> notification) {
                    if(log.isDebugEnabled()) {
                        log.debug("該当バージョンのDSLが無効になりました。 version:" + notification.getKey());
                    }
                }
            }).build(new CacheLoader<String, DslModel>() {
					@Override
					public DslModel load(String key) throws Exception {
						// The first 8 characters are the effective start date and the rest is the
						// version, so 202001011.0 splits into 20200101 and 1.0.
						String effectiveStartDate = key.substring(0, 8);
						String ver = key.substring(8, key.length());
						if(log.isDebugEnabled()) {
							log.debug("Dsl取得します。 version:" + ver + " effectiveStartDate:" + effectiveStartDate);
						}
						DslModel model = dslService.getDslModel(ver, effectiveStartDate);
						if(log.isDebugEnabled()) {
							log.debug("Dsl取得しました。");
						}
						checkLicense(model);
						return model;
					}
            });

    /**
     * DSL情報から、該当バージョンのDSLを取得
     */
    public DslModel getDsl(String dslVer) {
        try {
            // The key must come from getDslVerion; checked failures in the loader arrive wrapped
            // in ExecutionException and are rethrown as StateEngineException.
            return dslCache.get(dslVer);
        } catch (ExecutionException e) {
            throw new StateEngineException("dsl取得失敗 version :" + dslVer, e);
        }
    }

    /**
     * 現在日付のDSLバーション取得
     */
    public String getDslVerion() {
        try {
            // The cache holds one entry under a fixed key, because the chosen version depends only
            // on today's date.
            return versionCache.get("dsl-version");
        } catch (ExecutionException e) {
            throw new StateEngineException("dsl version 取得失敗 key :dsl-version", e);
        }
    }

    // パケット内、DslLoadアノテーションを付いているサービス取得
    private DslService getDslService() {
        List<Class<?>> clsList = null;
        try {
            clsList = ClassUtil.getClasses(packetName);
        } catch (ClassNotFoundException | IOException e) {
            throw new StateEngineException("class 取得失敗", e);
        }
        // The first annotated class, in the order ClassUtil returns them, is instantiated, and any
        // further annotated classes are ignored.
        for (Class<?> clazz : clsList) {
            DslLoad dslLoad = ClassUtil.getAnnotation(clazz, DslLoad.class);
            if (dslLoad != null) {
                return (DslService) ReflectUtils.newInstance(clazz);
            }
        }
        throw new StateEngineException("dsl load サービス見つかりません。");
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the
     * constructor with its property loading and class scan runs at most once.
     */
    private static class SingletonInstance {
        private static final DslProvider INSTANCE = new DslProvider();
    }

    public static DslProvider getInstance() {
        return SingletonInstance.INSTANCE;
    }

    /**
     * ライセンスチェック.
	 * license keyはdecryptを実行する
     *
     * @param model
     */
    public void checkLicense(DslModel model) {
    	// Three cases raise AuthenticationException: an empty key, a decrypt error, or an empty
    	// decrypted result; any non-empty decrypted value passes.
    	String licenseKey = model.getLicenseKey();
        if (StringUtils.isEmpty(licenseKey)) {
            throw new AuthenticationException("ライセンスキーイレギュラー");
        }

        // ライセンスキー復号
        String license = "";
		try {
			license = DESUtils.decrypt(licenseKey);
		} catch (Exception e) {
			throw new AuthenticationException("ライセンスキーイレギュラー", e);
		}
		if (StringUtils.isEmpty(license)) {
            throw new AuthenticationException("ライセンス認証失敗。");
        }
    }

}
