/*
 * Base for every pack that extends it. Subclasses read their fields from a Firebase DataSnapshot
 * in fillFromDataSnapshot and report usability through isValid. The protected tryPars helpers turn
 * raw snapshot values into typed fields without throwing, returning a fallback when the value is
 * null or does not parse. fromDataSnapshot ties both steps together for any subclass.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;

public abstract class DataPack {

    /**
     * T needs an accessible no-argument constructor; otherwise Class.newInstance throws one of the
     * declared exceptions.
     */
    public static <T extends DataPack> T fromDataSnapshot(Class<T> typePackClass, DataSnapshot dataSnapshot) throws InstantiationException, IllegalAccessException {
        T retObj = typePackClass.newInstance();

        retObj.fillFromDataSnapshot(dataSnapshot);

        return retObj;
    }

    public abstract void fillFromDataSnapshot(DataSnapshot dataSnapshot);

    public abstract boolean isValid();

    protected int tryParsInt(Object data) {
        // A missing or unparsable integer becomes -1.
        return tryParsInt(data,-1);
    }

    protected int tryParsInt(Object data, int replaceVal) {
        int retVal = replaceVal;

        if (data == null) return retVal;
        try{
            // The value is parsed from its String.valueOf text, so "5.0" or a number beyond int
            // range throws here and replaceVal is returned.
            retVal = Integer.parseInt(String.valueOf(data));
        }catch (Exception e) { /*do nothing*/ }

        return retVal;
    }

    protected String tryParsString(Object data,String replaceVal) {
        // Any non-null object becomes its String.valueOf text, so a number 5 turns into "5".
        return data == null ? replaceVal : String.valueOf(data);
    }

    protected String tryParsString(Object data) {
        return tryParsString(data,"");
    }

    protected float tryParsFloat(Object data) {
        // Without an explicit fallback, float and double failures give -1.
        return tryParsFloat(data,-1);
    }

    protected double tryParsDouble(Object data) {
        return tryParsDouble(data,-1);
    }

    protected float tryParsFloat(Object data, float replaceVal) {
        float retVal = replaceVal;

        if (data == null) return retVal;
        try{
            retVal = Float.parseFloat(String.valueOf(data));
        }catch (Exception e) { /*do nothing*/ }

        return retVal;
    }

    protected double tryParsDouble(Object data, double replaceVal) {
        double retVal = replaceVal;

        if (data == null) return retVal;
        try{
            retVal = Double.parseDouble(String.valueOf(data));
        }catch (Exception e) { /*do nothing*/ }

        return retVal;
    }

    protected long tryParsLong(Object data) {
        // Has no fallback parameter: null or unparsable input always gives -1.
        long retVal = -1;

        if (data == null) return retVal;
        try{
            retVal = Long.parseLong(String.valueOf(data));
        }catch (Exception e) { /*do nothing*/ }

        return retVal;
    }

    protected boolean tryParsBool(Object data, boolean replaceVal) {
        boolean retVal = replaceVal;

        if (data == null) return retVal;
        try{
            // Boolean.parseBoolean does not throw. Only "true" in any case gives true, and every
            // other non-null text, such as "yes" or "1", gives false rather than replaceVal.
            retVal = Boolean.parseBoolean(String.valueOf(data));
        }catch (Exception e) { /*do nothing*/ }

        return retVal;
    }
}
