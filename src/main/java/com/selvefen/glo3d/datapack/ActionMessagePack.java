/*
 * Holds a message record read from a Firebase DataSnapshot and decides whether it applies to this
 * client. fillFromDataSnapshot copies each child into a public field through the DataPack parsers.
 * isValid then combines the operating system, the isActive flag and a build-number test chosen by
 * operator. Only operatingSystem, isActive, operator and appBuildNumber feed isValid; the
 * remaining fields are only carried.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ActionMessagePack extends DataPack{
    /**
     * Child key names read by fillFromDataSnapshot, one per public field below.
     */
    public static final String BUILD_NUMBER_IS_EXPIRE = "buildNumberIsExpire";
    public static final String IS_ACTIVE = "isActive";
    public static final String CONTENT = "content";
    public static final String OPERATING_SYSTEM = "operatingSystem";
    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public static final String ACTION_URL = "actionUrl";
    public static final String NEGATIVE_BUTTON = "negativeButton";
    public static final String OPERATOR = "operator";
    public static final String TIMESTAMP = "timestamp";
    public static final String HAS_ACTION = "hasAction";
    public static final String POSITIVE_BUTTON = "positiveButton";
    public static final String APP_BUILD_NUMBER = "appBuildNumber";
    public static final String TITLE = "title";
    /**
     * The operatingSystem value isValid accepts, compared ignoring case, so "android" also passes.
     */
    public static final String ANDROID = "ANDROID";

    public String actionUrl = "";
    public int appBuildNumber = 0;
    public boolean buildNumberIsExpire = false;
    public String content = "";
    public int dataClassVersion = 0;
    public boolean hasAction = false;
    public boolean isActive = false;
    public String negativeButton = "";
    public String operatingSystem = "";
    public String operator = "";
    public String positiveButton = "";
    public long timestamp = 0;
    public String title = "";

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot) {
        actionUrl = tryParsString(dataSnapshot.child(ACTION_URL).getValue());
        // A missing or non-integer appBuildNumber loads as -1, which passes the ">" test and fails
        // "=" and "<".
        appBuildNumber = tryParsInt(dataSnapshot.child(APP_BUILD_NUMBER).getValue());
        // Boolean flags fall back to false only when the child is missing; any text other than
        // "true" in some case also gives false.
        buildNumberIsExpire = tryParsBool(dataSnapshot.child(BUILD_NUMBER_IS_EXPIRE).getValue(), false);
        content = tryParsString(dataSnapshot.child(CONTENT).getValue());
        dataClassVersion = tryParsInt(dataSnapshot.child(DATA_CLASS_VERSION).getValue());
        hasAction = tryParsBool(dataSnapshot.child(HAS_ACTION).getValue(), false);
        isActive = tryParsBool(dataSnapshot.child(IS_ACTIVE).getValue(), false);
        negativeButton = tryParsString(dataSnapshot.child(NEGATIVE_BUTTON).getValue());
        operatingSystem = tryParsString(dataSnapshot.child(OPERATING_SYSTEM).getValue());
        operator = tryParsString(dataSnapshot.child(OPERATOR).getValue());
        positiveButton = tryParsString(dataSnapshot.child(POSITIVE_BUTTON).getValue());
        timestamp = tryParsLong(dataSnapshot.child(TIMESTAMP).getValue());
        title = tryParsString(dataSnapshot.child(TITLE).getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {

        boolean isBuildNumberPass = true;
        // The fixed number every operator tests against. It sits on the left of each comparison,
        // so "<" passes when it is below appBuildNumber.
        int currentBuildNumber = 658;

        // operator is never null after fillFromDataSnapshot, because a missing string loads as "".
        // That value falls to default and fails.
        switch(operator) {
            case "=":
                isBuildNumberPass = (currentBuildNumber == appBuildNumber);
                break;

            case "<":
                // Example: appBuildNumber 700 gives 658 < 700, so the build test passes.
                isBuildNumberPass = (currentBuildNumber < appBuildNumber);
                break;

            case ">":
                isBuildNumberPass = (currentBuildNumber > appBuildNumber);
                break;

            case "*":
                // "*" passes for any appBuildNumber, including -1 from a missing child.
                isBuildNumberPass = true;
                break;

            default:
                isBuildNumberPass = false;
                break;
        }

        // All three conditions must hold, so an inactive message fails even with a matching build.
        return (ANDROID.equalsIgnoreCase(operatingSystem))
                && (isActive)
                && (isBuildNumberPass);
    }
}
