/*
 * Describes a capture stand with a rotation duration, read from a Firebase snapshot. It keeps two
 * client-only flags (local selection and newness) next to the stored ones. standType is set by the
 * constructor and not read from the snapshot. Equality and validity depend only on id and
 * duration.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class StandPack extends DataPack {
    @Override
    @Exclude
    public void fillFromDataSnapshot(DataSnapshot snapshot){
        dataClassVersion = tryParsInt(snapshot.child(DATA_CLASS_VERSION).getValue());
        durationTime = tryParsFloat(snapshot.child(DURATION_TIME).getValue());
        id = tryParsString(snapshot.child(ID).getValue());
        isEditable = tryParsBool(snapshot.child(IS_EDITABLE).getValue(),false);
        isSelected = tryParsBool(snapshot.child(IS_SELECTED).getValue(),false);
        name = tryParsString(snapshot.child(NAME).getValue());
        url = tryParsString(snapshot.child(URL).getValue());

        // The local selection starts from the same stored isSelected value, so it can change on
        // the client without altering isSelected.
        isLocalSelected = tryParsBool(snapshot.child(IS_SELECTED).getValue(),false);
        // Stands read from the database are never marked new.
        isNew = false;
    }

    @Exclude
    public boolean isLocalSelected = false;

    @Exclude
    public boolean isNew = false;

    public static final String DURATION_TIME = "durationTime";
    public float durationTime = 0;

    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public int dataClassVersion = 0;

    public static final String ID = "id";
    public String id = "";

    public static final String IS_EDITABLE = "isEditable";
    public boolean isEditable = false;

    public static final String IS_SELECTED = "isSelected";
    public boolean isSelected = false;

    public static final String NAME = "name";
    public String name = "";

    public static final String URL = "url";
    public String url = "";

    public static final String IS_CARD_BOARD = "isCardBoard";
    /**
     * Not read by fillFromDataSnapshot, so it keeps its prior value, false on a fresh instance.
     */
    public boolean isCardBoard;

    public StandPack() {
        // Every instance starts as MotorizeTurntable, and filling from a snapshot does not change
        // it.
        standType = StandType.MotorizeTurntable;
    }

    /**
     * Builds an editable stand with the given name and duration; its id stays empty.
     */
    public StandPack(String name, float duration)
    {
        this();
        this.name = name;
        durationTime = duration;
        isEditable = true;
    }

    public StandType standType;

    public enum StandType
    {
        MotorizeTurntable("Motorize Turntable"),
        NoTurntable("No-Turntable(Timelapse)"),
        ManualTurnTable("Manual Turntable"),
        SuperSelfie("Super Selfie");

        private final String caption;
        StandType(String s) {
            caption = s;
        }
        public String getCaption() {
            return caption;
        }
        public String getKey() {
            // Turns spaces, hyphens and brackets into underscores and lowercases:
            // "No-Turntable(Timelapse)" becomes "no_turntable_timelapse_" and "Motorize Turntable"
            // becomes "motorize_turntable".
            return caption.replace(" ", "_").replace("-", "_").replace("(", "_").replace(")", "_").toLowerCase();
        }
    }

    /**
     * A stand is valid with a duration of at least 1, so 0.5 fails and 1.0 passes.
     */
    @Exclude
    @Override
    public boolean isValid() { return durationTime >= 1; }

    /**
     * Both NoTurntable and SuperSelfie count as time-lapse; the two turntable types do not.
     */
    @Exclude
    public boolean isTimeLapseMode() { return standType == StandType.NoTurntable || standType == StandType.SuperSelfie ; }

    @Exclude
    @Override
    public boolean equals(Object obj) {
        // Stands are equal when their ids match; names and durations are ignored.
        StandPack m = (StandPack) obj;
        return m.id.equals(id);
    }
}
