package app.version;

import java.util.Comparator;

/**
 * Compares dotted version strings part by part as numbers, e.g. "1.10.0" is above "1.9.3". Only
 * the first depth parts count; a missing part is 0 and a part that is not a number compares by
 * its leading digits.
 */
public class VersionComparator implements Comparator<String> {
    public int depth = 3;

    @Override
    public int compare(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < depth; i++) {
            int c = Integer.compare(part(a, i), part(b, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].trim().replaceAll("\\D.*", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
