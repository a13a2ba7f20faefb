/*
 * Loads the account record of a user from a Firebase snapshot: identity, contact and integration
 * ids, terms and feedback flags, username state and profile text. Three nested objects
 * (membership, inbound settings and credit settings) are each filled from their own child node by
 * their own fillFromDataSnapshot. isUsernameCompleted checks the username against the status
 * strings below. newUsername builds a candidate username from an email address. isMe compares the
 * id with the signed-in user id from AuthRef.
 */
package com.selvefen.glo3d.datapack;

import android.text.TextUtils;

import com.selvefen.glo3d.firebase.AuthRef;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.Random;

public class UserPack extends DataPack {
    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot snapshot) {
        dataClassVersion = tryParsInt(snapshot.child(DATA_CLASS_VERSION).getValue());
        description = tryParsString(snapshot.child(DESCRIPTION).getValue());
        displayName = tryParsString(snapshot.child(DISPLAY_NAME).getValue());
        email = tryParsString(snapshot.child(EMAIL).getValue());
        phone = tryParsString(snapshot.child(PHONE).getValue());
        id = tryParsString(snapshot.child(ID).getValue());
        gloId = tryParsString(snapshot.child(GLO_ID).getValue());
        hubspotOwnerId = tryParsString(snapshot.child(HUBSPOT_OWNER_ID).getValue());
        integrationAgentId = tryParsString(snapshot.child(ING_AGENT_ID).getValue());
        isTermsAccepted = tryParsBool(snapshot.child(IS_TERMS_ACCEPTED).getValue(), false);
        isSentFeedback = tryParsBool(snapshot.child(IS_SENT_COMMENT).getValue(), false);
        avatarVersion = tryParsInt(snapshot.child(AVATAR_VERSION).getValue());
        signUpTimestamp = tryParsLong(snapshot.child(SIGN_UP_TIMESTAMP).getValue());
        username = tryParsString(snapshot.child(USERNAME).getValue());
        // The status is lowercased so it matches the lowercase constants checked in
        // isUsernameCompleted, whatever case is stored.
        usernameStatus = tryParsString(snapshot.child(USERNAME_STATUS).getValue()).toLowerCase();
        // webpage, profession and location are lowercased on load as well.
        webpage = tryParsString(snapshot.child(WEB_PAGE).getValue()).toLowerCase();
        profession = tryParsString(snapshot.child(PROFESSION).getValue()).toLowerCase();
        location = tryParsString(snapshot.child(LOCATION).getValue()).toLowerCase();
        // An explicit default of 0 covers a missing or unparsable counter.
        professionalBGRemovalsCounter = tryParsInt(snapshot.child(PROFESSIONAL_BG_REMOVAL_COUNTER).getValue(), 0);

        // The nested packs are the existing field instances, filled in place from their child
        // snapshots rather than replaced.
        membership.fillFromDataSnapshot(snapshot.child(MEMBERSHIP));
        inboundSettings.fillFromDataSnapshot(snapshot.child(INBOUND_SETTINGS));
        creditSettings.fillFromDataSnapshot(snapshot.child(CREDIT_SETTINGS));
    }

    public static final String DATA_CLASS_VERSION = "dataClassVersion";
    public int dataClassVersion = 0;

    public static final String DESCRIPTION = "description";
    public String description = "";

    public static final String DISPLAY_NAME = "displayName";
    public String displayName = "";

    public static final String EMAIL = "email";
    public String email = "";

    public static final String PHONE = "phone";
    public String phone = "";

    public static final String ID = "id";
    public String id = "";

    public static final String GLO_ID = "gloId";
    public String gloId = "";

    public static final String AVATAR_VERSION = "avatarVersion";
    public int avatarVersion = 0;

    public static final String ING_AGENT_ID = "integrationAgentId";
    public String integrationAgentId = "";

    public static final String IS_TERMS_ACCEPTED = "isTermsAccepted";
    public boolean isTermsAccepted = false;

    public static final String IS_SENT_COMMENT = "isSentFeedback";
    public boolean isSentFeedback = false;

    public static final String SIGN_UP_TIMESTAMP = "signUpTimestamp";
    public long signUpTimestamp = 0;

    public static final String USERNAME = "username";
    public String username = "";

    public static final String USERNAME_STATUS = "usernameStatus";

    /**
     * Possible values of usernameStatus; only duplicate and invalid block isUsernameCompleted.
     */
    public static final String USERNAME_STATUS_VALID = "valid";
    public static final String USERNAME_STATUS_DUPLICATE = "duplicate";
    public static final String USERNAME_STATUS_INVALID = "invalid";
    public String usernameStatus = "";

    public static final String WEB_PAGE = "webpage";
    public String webpage = "";

    public static final String PROFESSION = "profession";
    public String profession = "";

    public static final String LOCATION = "location";
    public String location = "";

    public static final String PROFESSIONAL_BG_REMOVAL_COUNTER = "professionalBGRemovalsCounter";
    /**
     * No initializer, so it is 0 until filled.
     */
    public int professionalBGRemovalsCounter;

    public static final String HUBSPOT_OWNER_ID = "hubspotOwnerId";
    public String hubspotOwnerId = "";

    @Exclude
    @Override
    public boolean isValid() {
        // Only the id is required; an empty username still passes.
        return !TextUtils.isEmpty(id) ;
    }

    @Exclude
    public boolean isUsernameCompleted() {
        // Example: username "ann" with status "" or "valid" gives true; the same name with status
        // "duplicate" gives false, and an empty username always gives false.
        return !TextUtils.isEmpty(username)
                && !USERNAME_STATUS_DUPLICATE.equals(usernameStatus)
                && !USERNAME_STATUS_INVALID.equals(usernameStatus) ;
    }

    @Exclude
    public static String newUsername(final String mail) {
        // Keeps the text before the first "@", removes dots and appends a random number from 0 to
        // 9998, so "a.b@host" yields e.g. "ab42". Input without "@" uses the whole string. The
        // number is not padded, so lengths vary.
        return mail.split("@")[0].replace(".", "") + new Random().nextInt(9999) ;
    }

    public static final String MEMBERSHIP = "membership";
    /**
     * Nested objects are created up front, so fillFromDataSnapshot can fill them without null
     * checks.
     */
    public MembershipPack membership = new MembershipPack();

    public static final String INBOUND_SETTINGS = "inboundSettings";
    public IntegrationInboundPack inboundSettings = new IntegrationInboundPack();

    public static final String CREDIT_SETTINGS = "creditSettings";
    public CreditSettingPack creditSettings = new CreditSettingPack();
    public static final String LAST_SEEN_TIMESTAMP = "lastSeenTimestamp";

    @Exclude
    public boolean isMe() {
        // True when the signed-in user's id from AuthRef equals this record's id.
        return AuthRef.getInstance().getUserId().equals(id) ;
    }
}
