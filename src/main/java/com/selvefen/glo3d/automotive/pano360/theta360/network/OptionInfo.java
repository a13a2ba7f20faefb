/*
 * Holds a camera's current shooting options alongside lists of the values each option supports,
 * and maps option values between camera-side keys or ids and human-readable titles. Each nested
 * enum offers two linear lookups, one by key or id and one by title. Neither lookup throws on an
 * unmatched input; each falls back to a fixed default constant instead.
 */
package com.selvefen.glo3d.automotive.pano360.theta360.network;

import java.util.ArrayList;
import java.util.List;

public class OptionInfo {

    public String imageSize;
    public WhiteBalance whiteBalance;
    public ExposureProgram exposureProgram;
    public int iso;
    public float exposureCompensation;
    public Filter filter;

    /**
     * Support lists start empty rather than null, so callers can iterate over them or add to them
     * before any values are filled in.
     */
    public List<Integer> isoSupport = new ArrayList<>();
    public List<Float> exposureCompensationSupport = new ArrayList<>();
    public List<ExposureProgram> exposureProgramSupport = new ArrayList<>();
    public List<Filter> filterSupport = new ArrayList<>();
    public List<WhiteBalance> whiteBalanceSupport = new ArrayList<>();

    /**
     * Filter defaults to Off, while whiteBalance, exposureProgram and imageSize stay null until
     * assigned; the iso and compensation assignments match Java's own zero defaults.
     */
    public OptionInfo() {
        iso = 0;
        exposureCompensation = 0.0f;
        filter = Filter.Off;
    }

    public enum WhiteBalance {
        Auto("auto", "Automatic"),
        Daylight("daylight", "Outdoor"),
        Shade("shade", "Shade"),
        Cloudy("cloudy-daylight", "Cloudy"),
        Incandescent("incandescent", "Incandescent"),
        WarmWhiteFluorescent("_warmWhiteFluorescent", "Warm White Fluorescent"),
        DayLightFluorescent("_dayLightFluorescent", "Day Light Fluorescent"),
        DayWhiteFluorescent("_dayWhiteFluorescent", "Day White Fluorescent"),
        Fluorescent("fluorescent", "Fluorescent"),
        BulbFluorescent("_bulbFluorescent", "Bulb Fluorescent"),
        ColorTemperature("_colorTemperature", "Color Temperature"),
        Underwater("_underwater", "Underwater");

        /**
         * key is the camera-side value matched by get, and title is the display text matched by
         * getByTitle.
         */
        public String key;
        public String title;

        WhiteBalance(String key, String title) {
            this.title = title;
            this.key = key;
        }

        /**
         * Matching is exact and case-sensitive, and an unknown or null id returns Auto; for
         * example, get("cloudy") yields Auto, not Cloudy, because Cloudy's key is
         * "cloudy-daylight".
         */
        public static WhiteBalance get(String id) {
            for (WhiteBalance wb : values()) {
                if (wb.key.equals(id)) {
                    return wb;
                }
            }
            return Auto;
        }

        /**
         * Daylight's title is "Outdoor", so getByTitle("Daylight") finds no match and falls back
         * to Auto.
         */
        public static WhiteBalance getByTitle(String title) {
            for (WhiteBalance wb : values()) {
                if (wb.title.equals(title)) {
                    return wb;
                }
            }
            return Auto;
        }
    }

    public enum ExposureProgram {
        Manual(1, "Manual"), Normal(2, "Normal"), Aperture(3, "Aperture priority"), Shutter(4, "Shutter priority"), ISO(9, "ISO priority");

        public int id;
        public String title;

        ExposureProgram(int id, String title) {
            this.title = title;
            this.id = id;
        }

        /**
         * Ids are not contiguous, so an id outside 1, 2, 3, 4 and 9, such as 5, returns Manual.
         */
        public static ExposureProgram get(int id) {
            for (ExposureProgram ep : values()) {
                if (id == ep.id) {
                    return ep;
                }
            }
            return Manual;
        }

        public static ExposureProgram getByTitle(String title) {
            for (ExposureProgram ep : values()) {
                if (ep.title.equals(title)) {
                    return ep;
                }
            }
            return Manual;
        }
    }

    public enum Filter {
        Off("off", "OFF"),
        /**
         * Keys mix lowercase and spaced capitalized forms, and NoiseReduction uses the same text
         * for key and title, so both lookups find it with one string.
         */
        DRComp("DR Comp", "DR Compensation"),
        NoiseReduction("Noise Reduction", "Noise Reduction"),
        HDR("hdr", "HDR Rendering"),
        HhHDR("Hh hdr", "Handheld HDR");

        public String key;
        public String title;

        Filter(String id, String title) {
            this.title = title;
            this.key = id;
        }

        /**
         * Unknown or null keys return Off; get("HDR") also returns Off, because the match is
         * case-sensitive against "hdr".
         */
        public static Filter get(String id) {
            for (Filter mode : values()) {
                if (mode.key.equals(id)) {
                    return mode;
                }
            }
            return Off;
        }

        public static Filter getByTitle(String title) {
            for (Filter mode : values()) {
                if (mode.title.equals(title)) {
                    return mode;
                }
            }
            return Off;
        }
    }
}
