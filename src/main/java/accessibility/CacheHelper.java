package accessibility;

import androidx.annotation.NonNull;

/**
 * <pre>
 *     desc   : 缓存数据
 * </pre>
 */
public final class CacheHelper {
    private static com.blankj.utilcode.util.CacheMemoryUtils cache;

    /**
     * 获取缓存
     *
     * @param key 键
     * @param <T> 泛型
     * @return 缓存值
     */
    public static <T> T get(@NonNull String key) {
        return getFrom(key, defaultCache());
    }

    /**
     * 获取缓存
     *
     * @param key    键
     * @param cache  缓存对象
     * @param <T>    泛型
     * @return 缓存值
     */
    public static <T> T getFrom(@NonNull String key, @NonNull com.blankj.utilcode.util.CacheMemoryUtils cache) {
        return cache.get(key);
    }

    private static com.blankj.utilcode.util.CacheMemoryUtils defaultCache() {
        return cache == null ? com.blankj.utilcode.util.CacheMemoryUtils.getInstance(100) : cache;
    }

    /**
     * 写入缓存
     *
     * @param key      键
     * @param value    值
     * @param saveTime 保存时长
     */
    public static void put(@NonNull String key, Object value, int saveTime) {
        putTo(key, value, saveTime, defaultCache());
    }

    /**
     * 写入缓存
     *
     * @param key      键
     * @param value    值
     * @param saveTime 保存时长
     * @param cache    缓存对象
     */
    public static void putTo(@NonNull String key, Object value, int saveTime, @NonNull com.blankj.utilcode.util.CacheMemoryUtils cache) {
        cache.put(key, value, saveTime);
    }
}
