/*
 * Compares two version strings, handling null or empty input itself and otherwise delegating to a
 * VersionComparator set to depth 3.
 */
package app.version;

import com.arashivision.insta360.basecamera.log.CameraLogger;

/**
 * 版本比较的工具类
 */

public class VersionUtils {

    public static CameraLogger logger = CameraLogger.getLogger(VersionUtils.class);

    public static int compareVersions(String newVersion, String oldVersion) {
        // Checked first, so when both arguments are null or empty the result is -1, not 1.
        if (newVersion == null || newVersion.length() <= 0) {
            logger.d("newVersion invalid");
            return -1;
        }
        if (oldVersion == null || oldVersion.length() <= 0) {
            logger.d("oldVersion invalid");
            return 1;
        }
        VersionComparator cmp = new VersionComparator();
        cmp.depth = 3;
        return cmp.compare(newVersion, oldVersion);
    }
}
