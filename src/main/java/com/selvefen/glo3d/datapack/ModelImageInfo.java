/*
 * Describes one stored image rendition: a prefix string, pixel dimensions and a format, read from
 * a Firebase snapshot. Helpers derive a pixel count and a numeric size taken from the prefix.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ModelImageInfo extends DataPack {

    public static final String PREFIX = "prefix";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String FORMAT = "format";

    public String prefix = "";
    public int height = 0;
    public int width = 0;
    public String format = "";

    @Override
    @Exclude public void fillFromDataSnapshot(DataSnapshot snapshot) {
        height = tryParsInt(snapshot.child(HEIGHT).getValue());
        width = tryParsInt(snapshot.child(WIDTH).getValue());
        format = tryParsString(snapshot.child(FORMAT).getValue());
        prefix = tryParsString(snapshot.child(PREFIX).getValue());
    }

    @Override
    @Exclude public boolean isValid() {
        return true;
    }

    @Exclude public int getRez() {
        // Computes the pixel count with int arithmetic, for example 1920 × 1080 = 2073600. The
        // result stays exact only while the product is no more than Integer.MAX_VALUE.
        return width * height;
    }

    @Exclude public int getSize() {
        try {
            // Removes every "rez" occurrence before parsing, so "rez1024" becomes "1024". If
            // anything in the block throws, such as replace on a null prefix, 700 is returned
            // instead.
            return tryParsInt(prefix.replace("rez", ""));
        }
        catch (Exception e) {
            return 700;
        }
    }

}
