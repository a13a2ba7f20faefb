/*
 * Holds one payment transaction read from a Firebase snapshot, and reports success by comparing
 * its status with one fixed processor status string.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class PaymentTransactionPack extends DataPack {
    /**
     * isSuccess needs an exact, case-sensitive match with this value; any other status, including
     * an empty one, counts as not successful.
     */
    private static final String STATUS_SUCCESS = "submitted_for_settlement";
    private static final String STATUS_DECLINE = "processor_declined";

    public static final String AMOUNT = "amount";
    public float amount = 0;

    public static final String CARD_NO = "cardNo";
    public String cardNo = "";

    public static final String CARD_TYPE = "cardType";
    public String cardType = "";

    public static final String DATE = "date";
    public String date = "";

    public static final String ID = "id";
    public String id = "";

    public static final String STATUS = "status";
    public String status = "";

    public static final String TIMESTAMP = "timestamp";
    public long timestamp = 0;

    @Exclude
    public boolean isSuccess() { return STATUS_SUCCESS.equals(status); }

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot v){
        // Each field is overwritten from the child key named by its constant; the timestamp is
        // read as a long and the amount as a float.
        amount = tryParsFloat(v.child(AMOUNT).getValue());
        cardNo = tryParsString(v.child(CARD_NO).getValue());
        cardType = tryParsString(v.child(CARD_TYPE).getValue());
        date = tryParsString(v.child(DATE).getValue());
        id = tryParsString(v.child(ID).getValue());
        status = tryParsString(v.child(STATUS).getValue());
        timestamp = tryParsLong(v.child(TIMESTAMP).getValue());
    }

    @Exclude
    @Override
    public boolean isValid() {
        // Every transaction passes validation, whatever its fields hold.
        return true ;
    }
}
