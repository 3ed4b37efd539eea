/*
 * Cache settings: availability is checked on disk each time it is asked, and the two switches are
 * fixed.
 */
package com.cyrevik.nihayat_alalam;

import java.io.File;

/**
 * The audio cache settings. The app offers no screen to change them, so downloads are always
 * kept while their files exist and queued downloads always resume.
 */
public class CachePreferences {
    /** Whether the cache directory exists or can be made, and can be written. */
    public static boolean isAvailable() {
        // AudioCacheMap.EMPTY is used only to learn the directory's path.
        File dir = new File(AudioCacheMap.EMPTY.getCacheDirectory());
        // mkdirs also creates missing parent directories; a directory that exists but cannot be
        // written reports false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** True: the screens keep an entry's downloaded flag only while its file exists. */
    public static boolean isAutoRemoveEnabled() {
        return true;
    }

    /** True: the screens start the downloads of entries still QUEUED. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
