/*
 * Supplies the DSL model in effect for the calling thread's date through two Guava loading caches
 * backed by the DslService found through ServiceLoader. getDslVerion loads one composite key, the
 * yyyyMMdd effective start date followed by the version, and refreshes it every interval minutes.
 * getDsl takes that key, splits it back apart and fetches the model from the service once. The
 * model is then kept with no expiry, unless its license key is empty or does not decrypt to a
 * non-empty value. The thread must have its ThreadLocalTimeTag date set before a version load
 * runs.
 */
package jp.co.allatia.stateengine.dsl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.allatia.stateengine.context.ThreadLocalTimeTag;
import jp.co.allatia.stateengine.dslreader.DslService;
import jp.co.allatia.stateengine.exceptions.AuthenticationException;
import jp.co.allatia.stateengine.exceptions.ErrorKind;
import jp.co.allatia.stateengine.exceptions.StateEngineException;
import jp.co.allatia.stateengine.model.parserResult.DslModel;
import jp.co.allatia.stateengine.performance.AllatiaProperties;
import jp.co.allatia.stateengine.util.DESUtils;
import jp.co.allatia.stateengine.util.LogUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DSL情報プロバイダ 外部からのDSL_VERSION、DSL情報取得を提供する
 */
public class DslProvider
{
    private static final Logger log = LoggerFactory.getLogger(DslProvider.class);
    private DslService dslService;
    /**
     * Refresh period of the version cache in minutes. The constructor replaces it with the
     * configured value before the caches are built, because createDslVersionCache reads it.
     */
    private int interval = 60;

    /**
     * DSL versionキャッシュ
     */
    private LoadingCache<String, String> versionCache;

    /**
     * DSLキャッシュ
     */
    private LoadingCache<String, DslModel> dslCache;

    /**
     * コンストラクタ
     */
    private DslProvider()
    {
        String defInterval = AllatiaProperties.getDsl_loadInterval();
        if (StringUtils.isNotEmpty(defInterval))
        {
            // Integer.valueOf parses the setting, so a non-numeric value makes construction fail
            // with NumberFormatException.
            interval = Integer.valueOf(defInterval);
            if (log.isDebugEnabled())
            {
                log.debug("interval設定値（分）:" + defInterval);
            }
        }
        else
        {
            if (log.isWarnEnabled())
            {
                log.warn("dsl interval 設定見つからないため、intervalのデフォルト値60分を利用します。");
            }
        }

        // 有効なSPIをload
        for (DslService service : ServiceLoader.load(DslService.class))
        {
            // Each provider found is assigned in turn, so the last one the ServiceLoader yields is
            // kept; with none, dslService stays null.
            dslService = service;
        }

        // Cache再生成
        this.dslCache = createDslCache(); 
        
        // Cache再生成 
        this.versionCache = createDslVersionCache();
    }

    /**
     * DSL バージョンキャッシュを作成。
     * 
     * @return DSL バージョンキャッシュ
     */
    private LoadingCache<String, String> createDslVersionCache()
    {
        // refreshAfterWrite reloads the entry on the first get made once interval minutes have
        // passed since it was written, so a newly effective version is picked up while running.
        return CacheBuilder.newBuilder().refreshAfterWrite(interval, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<String, String>()
                {
            @Override
            public void onRemoval(RemovalNotification<String, String> paramRemovalNotification)
            {
                if (log.isDebugEnabled())
                {
                    log.debug(
                            "該当バージョンが無効になりました。 version:" + paramRemovalNotification.getValue());
                }
            }
        }).build(new CacheLoader<String, String>()
        {
            @Override
            public String load(String key) throws Exception
            {
                // The date comes from the thread that triggers the load, so setNow must already
                // have run on that thread; a null date here would fail in compareTo below.
                String todayStr = ThreadLocalTimeTag.getThreadInstance().getTodayStr();
                if (log.isDebugEnabled())
                {
                    log.debug("Dslバージョン情報取得します。現在日付：" + todayStr);
                }
                Map<String, String> verInfoMap = dslService.getDslVersion(todayStr);

                if (log.isDebugEnabled())
                {
                    log.debug("Dslバージョン情報取得しました。 version:" + verInfoMap);
                }
                
                List<String> list=Lists.newArrayList();
                // Keeps only versions whose start date text is not after today. yyyyMMdd strings
                // compare in the same order as the dates they hold.
                for(Map.Entry<String, String> entry:verInfoMap.entrySet()){
                    if(todayStr.compareTo(entry.getValue())>=0){
                        list.add(entry.getKey()+"#"+entry.getValue());
                    }
                }
                
                String ver = null;
                String effectiveStartDate = null;
                if(list.size()>0){
                    // Entries are "version#startDate" strings sorted as text, so the last one has
                    // the greatest version string among the effective ones. For example, with v1
                    // and v2 both effective, "v2#..." sorts last and v2 is chosen.
                    Collections.sort(list);
                    String[] verInfo = list.get(list.size()-1).split("#");
                    ver = verInfo[0];
                    effectiveStartDate = verInfo[1];
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Dslバージョン。 version:" + ver + " effectiveStartDate:" + effectiveStartDate);
                }
                // The start date comes first so the DSL cache loader can cut it back off as the
                // first 8 characters.
                return effectiveStartDate+ver;
            }
        });
    }

    /**
     * DSLキャッシュを作成。
     * 
     * @return DSL キャッシュ
     */
    private LoadingCache<String, DslModel> createDslCache()
    {
        // refreshは使わない。
        // removalにてDslキャッシュ無効になる場合、デバッグログを出力する。
        return CacheBuilder.newBuilder().removalListener(new RemovalListener<String, DslModel>()
        {
            @Override
            public void onRemoval(RemovalNotification<String, DslModel> paramRemovalNotification)
            {
                if (log.isDebugEnabled())
                {
                    log.debug(
                            "該当バージョンのDSLが無効になりました。 version:" + paramRemovalNotification.getKey());
                }
            }
        }).build(new CacheLoader<String, DslModel>()
        {
            @Override
            public DslModel load(String key) throws Exception
            {
                // Relies on the key format built by the version loader: 8 date characters, then
                // the version. A key shorter than 8 characters makes substring throw.
                String effectiveStartDate = key.substring(0, 8);
                String ver = key.substring(8,key.length());

                if (log.isDebugEnabled())
                {
                    log.debug("Dsl取得します。 version:" + ver + " effectiveStartDate:" + effectiveStartDate);
                }
                long start = 0;
                if (AllatiaProperties.isPerformanceLogEnabled)
                {
                    // 始点
                    start = System.nanoTime();
                }
                // キャッシュミスなので、Dslデータを取得する。
                DslModel model = dslService.getDslModel(ver, effectiveStartDate);
                // With performance logging on, start holds the nanoTime taken before the service
                // call, and LogUtils receives it afterwards.
                if (AllatiaProperties.isPerformanceLogEnabled)
                {
                    LogUtils.log4Dsl(start);
                }
                if (log.isDebugEnabled())
                {
                    log.debug("Dsl取得しました。");
                }

                // ライセンスチェックする
                checkLicense(model);

                // Reached only if checkLicense did not throw. Guava does not cache a failed load,
                // so a rejected model is fetched again on the next get.
                return model;
            }
        });
    }

    /**
     * DslModel取得。
     * 
     * @param dslVer
     * @return DSLモデル
     */
    public DslModel getDsl(String dslVer)
    {
        try
        {
            // The key is expected to be the value returned by getDslVerion. Checked exceptions
            // from the loader arrive wrapped in ExecutionException and become a DSL_ERROR
            // StateEngineException; Guava reports unchecked ones as UncheckedExecutionException,
            // which this catch does not handle.
            return this.dslCache.get(dslVer);
        }
        catch (ExecutionException e)
        {
            throw new StateEngineException(ErrorKind.DSL_ERROR, "dsl取得失敗 version :" + dslVer, e);
        }
    }

    /**
     * DslVerion取得。
     * 
     * @return dslVerion
     */
    public String getDslVerion()
    {
        try
        {
            // A single fixed key holds the one current version, so this cache never has more than
            // one entry.
            return this.versionCache.get("dsl-version");
        }
        catch (ExecutionException e)
        {
            throw new StateEngineException(ErrorKind.DSL_ERROR, "dsl version 取得失敗 key :dsl-version", e);
        }
    }

    private static class SingletonInstance
    {
        /**
         * The JVM initializes this holder class, and with it the provider, once, on the first
         * getInstance call.
         */
        private static final DslProvider INSTANCE = new DslProvider();
    }

    public static DslProvider getInstance()
    {
        return SingletonInstance.INSTANCE;
    }

    /**
     * ライセンスチェックする。
     * 
     * @param model
     */
    private void checkLicense(DslModel model)
    {
        // ライセンスチェック
        String licenseKey = model.getLicenseKey();
        // An empty key, a decrypt failure and an empty decrypted text each end in
        // AuthenticationException, which aborts the cache load that called this.
        if (StringUtils.isEmpty(licenseKey))
        {
            throw new AuthenticationException("ライセンスキーイレギュラー");
        }
        String license = "";
        try
        {
            license = DESUtils.decrypt(licenseKey);
        }
        catch (Exception e)
        {
            throw new AuthenticationException("ライセンスキーイレギュラー", e);
        }
        if (StringUtils.isEmpty(license))
        {
            throw new AuthenticationException("ライセンス認証失敗。");
        }
    }

    public void clear()
    {
        // Only the version is dropped, and the next getDslVerion reloads it. Loaded models stay
        // cached under their own date-plus-version keys.
        this.versionCache.invalidateAll();
    }
}
