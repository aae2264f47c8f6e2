/*
 * Keeps one fixed "current time" per thread, so code running on that thread reads the same now,
 * date and yyyyMMdd date text. setNow must run on the thread before the getters, which return null
 * until then.
 */
package jp.co.allatia.stateengine.context;

import java.time.LocalDate;
import java.time.LocalDateTime;

import jp.co.allatia.stateengine.cache.CacheManager;
import jp.co.allatia.stateengine.util.LocalDateUtils;

/**
 * スレッド毎のデータを管理する
 */
public class ThreadLocalTimeTag
{
    /**
     * Each thread gets its own instance. getThreadInstance creates it lazily on the first call
     * from that thread and reuses it afterwards.
     */
    private static ThreadLocal<ThreadLocalTimeTag> t = new ThreadLocal<>();

    private LocalDateTime now;
    private LocalDate today;
    private String todayStr;

    /**
     * 外部からのnew不可
     */
    private ThreadLocalTimeTag()
    {
    }

    /**
     * インスタンスを取得
     * 
     * @return ThreadLocalTimeTag
     */
    public static ThreadLocalTimeTag getThreadInstance()
    {
        ThreadLocalTimeTag threadLocalTimeTag = t.get();
        if (null == threadLocalTimeTag)
        {
            threadLocalTimeTag = new ThreadLocalTimeTag();
            t.set(threadLocalTimeTag);
        }
        return threadLocalTimeTag;
    }

    public LocalDateTime getNow()
    {
        return now;
    }

    /**
     * A null argument means the system clock at this call. The date and its yyyyMMdd text are then
     * derived from the stored value. The text is looked up first in the shared date-string cache,
     * and it is formatted and stored there only on a miss.
     */
    public void setNow(LocalDateTime now)
    {
        if (now == null)
        {
            now = LocalDateTime.now();
            this.now = now;
        }
        else
        {
            this.now = now;
        }

        today = now.toLocalDate();
        todayStr = CacheManager.getLocalDateStringCache().getIfPresent(today);
        if (todayStr == null)
        {
            todayStr = LocalDateUtils.getLocalDateAsString(today, "yyyyMMdd");
            CacheManager.getLocalDateStringCache().put(today, todayStr);
        }
    }

    public LocalDate getToday()
    {
        return today;
    }

    public String getTodayStr()
    {
        return todayStr;
    }
}
