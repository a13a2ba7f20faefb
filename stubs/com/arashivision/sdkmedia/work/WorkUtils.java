// Stand-in for the Insta360 SDK's WorkUtils: groups the camera's file list into works, one per capture.
package com.arashivision.sdkmedia.work;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkUtils {
    /** Files whose names match up to the last '_' belong to one capture. */
    public static List<WorkWrapper> getAllCameraWorks(String httpPrefix, Map<String, String> cameraInfo,
                                                      List<String> urls, List<String> rawUrls, List<String> insData) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        List<String> all = new ArrayList<>(urls);
        all.addAll(rawUrls);
        for (String path : all) {
            String key = path.substring(0, Math.max(0, path.lastIndexOf('_')));
            List<String> group = groups.get(key);
            if (group == null) groups.put(key, group = new ArrayList<>());
            group.add(path);
        }
        List<WorkWrapper> works = new ArrayList<>();
        for (List<String> group : groups.values()) works.add(new WorkWrapper(group.toArray(new String[0]), httpPrefix));
        return works;
    }
}
