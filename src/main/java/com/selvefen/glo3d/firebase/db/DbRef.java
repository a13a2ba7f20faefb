/*
 * Builds Firebase Realtime Database references and queries for the app's data, spread over five
 * database instances chosen by URL. One lazily created instance holds the current FirebaseDatabase
 * and its URL as shared state, and every getter except getRef selects its database first, either
 * directly or through the getter it delegates to. Each switch method replaces that shared database
 * only when the URL differs. Paths are built from fixed node names, the current user id from
 * AuthRef and the caller's keys. Many results are marked keepSynced, and paged queries use either
 * a timestamp cursor with limitToFirst or a growing limitToLast window.
 */
package com.selvefen.glo3d.firebase.db;

import com.selvefen.glo3d.firebase.AuthRef;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Central point of the all firebase database references in the application
 */


public class DbRef {

    /**
     * Created on the first getInstance call and reused afterwards, so all callers share one mDb
     * and currentRefUrl.
     */
    private static DbRef instance;

    /**
     * Database the next getter builds from; the switch methods replace it, so a getter must select
     * its database before calling getReference.
     */
    private FirebaseDatabase mDb;

    /**
     * URL of mDb; the switch methods compare it case-insensitively to decide whether another
     * FirebaseDatabase lookup is needed.
     */
    private String currentRefUrl;

    /**
     * Lazily builds the singleton on the default database; later switches change its current
     * database but never recreate the object.
     */
    public static DbRef getInstance() {
        if (instance == null) {
            instance = new DbRef("https://default-db.example/");
        }
        return instance;
    }

    private DbRef(String firebaseUrl) {
        currentRefUrl = firebaseUrl;
        mDb = FirebaseDatabase.getInstance(currentRefUrl);
    }

    // Each switch returns true when the requested database is already the current one
    private boolean switchToDefaultRef() {
        // FirebaseDatabase.getInstance is asked for another database only when the URL differs,
        // and both fields are updated together so they keep describing the same database.
        if (!"https://default-db.example/".equalsIgnoreCase(currentRefUrl)) {
            mDb = FirebaseDatabase.getInstance("https://default-db.example/");
            currentRefUrl = "https://default-db.example/";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Init database, used by getDbImageRef and the membership, warning and plugin getters.
     */
    private boolean switchToInitRef() {
        if (!"https://init-db.example/".equalsIgnoreCase(currentRefUrl)) {
            mDb = FirebaseDatabase.getInstance("https://init-db.example/");
            currentRefUrl = "https://init-db.example/";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Report database, used only by the error report getters for models, profiles, albums and
     * users.
     */
    private boolean switchToReportRef() {
        if (!"https://report-db.example/".equalsIgnoreCase(currentRefUrl)) {
            mDb = FirebaseDatabase.getInstance("https://report-db.example/");
            currentRefUrl = "https://report-db.example/";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Log database, used by getCrashRef and getFileLogsRef.
     */
    private boolean switchToLogRef() {
        if (!"https://log-db.example/".equalsIgnoreCase(currentRefUrl)) {
            mDb = FirebaseDatabase.getInstance("https://log-db.example/");
            currentRefUrl = "https://log-db.example/";
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marketplace database, used only by getClientAdvisorRef.
     */
    private boolean switchToMarketplaceRef() {
        if (!"https://marketplace-db.example/".equalsIgnoreCase(currentRefUrl)) {
            mDb = FirebaseDatabase.getInstance("https://marketplace-db.example/");
            currentRefUrl = "https://marketplace-db.example/";
            return false;
        } else {
            return true;
        }
    }


    // #following
    public DatabaseReference getMyFollowingRef(String followingUserId) {
        // Resolves to gFollowings/<current user id>/<followingUserId>; getFollowingRef selects the
        // default database again.
        switchToDefaultRef();
        return getFollowingRef(AuthRef.getInstance().getUserId()).child(followingUserId);
    }

    public DatabaseReference getFollowingRef(String userId) {
        switchToDefaultRef();
        return mDb.getReference("gFollowings").child(userId);
    }

    public DatabaseReference getFollowersRef(String userId) {
        // Mirror of the followings node, keyed by the user being followed.
        switchToDefaultRef();
        return mDb.getReference("gFollowers").child(userId);
    }

    // #likes
    public DatabaseReference getMyLikesRef(String albumId, String modelId) {
        // Path is gLikes/albumId/modelId/<current user id>, so each liking user is one child under
        // the model.
        switchToDefaultRef();
        return getLikesRef(albumId, modelId).child(AuthRef.getInstance().getUserId());
    }

    public DatabaseReference getLikesRef(String albumId, String modelId) {
        switchToDefaultRef();
        return mDb.getReference("gLikes").child(albumId).child(modelId);
    }

    // #bookmark
    public DatabaseReference getBookmarkModelRef(String modelId) {
        // Relies on getBookmarkModelsRef to select the default database.
        return getBookmarkModelsRef().child(modelId);
    }

    // #albums
    public DatabaseReference getAlbumsRef() {
        // Uses the current user as owner; the overload selects the database and marks the node
        // synced.
        return getAlbumsRef(AuthRef.getInstance().getUserId());
    }

    public DatabaseReference getAlbumsRef(String ownerId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAlbums").child(ownerId);
        // keepSynced keeps this node's data in the local cache and updated even when no listener
        // is attached.
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getBookmarkModelsRef() {
        switchToDefaultRef();
        // The bookmark album is stored as the fixed album key bookmarkAlbum under the current
        // user's albums, so its models follow the same shape as getAlbumModelsRef.
        return mDb.getReference("gAlbums")
                .child(AuthRef.getInstance().getUserId())
                .child("bookmarkAlbum")
                .child("models");
    }

    public DatabaseReference getAlbumModelsRef(String albumId) {
        switchToDefaultRef();
        return mDb.getReference("gAlbums")
                .child(AuthRef.getInstance().getUserId())
                .child(albumId)
                .child("models");
    }

    /**
     * Unlike getAlbumModelsRef, the owner is passed in, so any user's album can be addressed.
     */
    public DatabaseReference getUserAlbumRef(String albumOwnerId, String albumId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAlbums")
                .child(albumOwnerId)
                .child(albumId);
        ref.keepSynced(true);
        return ref;
    }

    // #models
    public DatabaseReference getModelRef(String ownerId, String modelId) {
        switchToDefaultRef();
        // Models are grouped by owner first, then by model id.
        DatabaseReference ref = mDb.getReference("gModels").child(ownerId).child(modelId);
        ref.keepSynced(true);
        return ref;
    }

    // #socialvideos
    public DatabaseReference getSocialVidsRef() {
        switchToDefaultRef();
        return mDb.getReference("gSocialVideos").child(AuthRef.getInstance().getUserId());
    }

    public Query socialVidsQuery() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gSocialVideos").child(AuthRef.getInstance().getUserId());
        // With no orderBy applied, this takes the first 150 children in key order, and only those
        // are kept synced.
        Query query = ref.limitToFirst(150);
        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getSocialVidSettingsRef(String modelIdInVid) {
        switchToDefaultRef();
        // Settings are stored per current user and per model id that appears in the video.
        DatabaseReference ref = mDb.getReference("gSocialVideoSettings").child(AuthRef.getInstance().getUserId()).child(modelIdInVid);
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getModelsRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gModels").child(AuthRef.getInstance().getUserId());
        ref.keepSynced(true);
        return ref;
    }

    // #admins
    public DatabaseReference getAdminRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAdmins").child(AuthRef.getInstance().getUserId());
        ref.keepSynced(true);
        return ref;
    }

    // #demo
    public DatabaseReference getDemoModelRef() {
        switchToDefaultRef();
        // The demo model is read from the fixed owner key demo, not from the current user's
        // models.
        DatabaseReference ref = mDb.getReference("gModels").child("demo").child("--demo-suv-simple");
        ref.keepSynced(true);
        return ref;
    }

    // startAt == -123 requests the first page
    public Query getPublicModelsRef(String category, long startAt, int limit) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gPublicModels").child(category);
        // Ordering by sortAscendingTimestamp is what makes the numeric startAt cursor compare
        // against that field.
        Query query = ref.orderByChild("sortAscendingTimestamp");
        if (startAt == -123L) {
            query = query.limitToFirst(limit);
        } else {
            // startAt is inclusive: with startAt 500 and limit 20, up to 20 children whose
            // sortAscendingTimestamp is 500 or more come back in ascending order, including the
            // one the cursor was taken from.
            query = query.startAt(startAt).limitToFirst(limit);
        }
        query.keepSynced(true);
        return query;
    }

    public Query getModelByVinRef(String pin) {
        switchToDefaultRef();
        // getModelsRef selects the default database again and keeps the whole user model node
        // synced; this narrows it to models whose pin child equals the given value.
        Query query = getModelsRef().orderByChild("pin").equalTo(pin);
        query.keepSynced(true);
        return query;
    }

    public Query getUndercarriageRef(String orderBy, String value) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gUnderCarriages").child(AuthRef.getInstance().getUserId());
        // Filters the current user's undercarriage entries on whichever child field the caller
        // names.
        Query query = ref.orderByChild(orderBy).equalTo(value);
        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getUndercarriageRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gUnderCarriages").child(AuthRef.getInstance().getUserId());
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getNewFeatureRef() {
        switchToDefaultRef();
        // Feature announcements live under the shared gAppInit node, not under any user.
        DatabaseReference ref = mDb.getReference("gAppInit").child("newFeatures");

        ref.keepSynced(true);
        return ref;
    }

    /**
     * Same cursor paging as getPublicModelsRef, over the current user's models.
     */
    public Query getModelsRef(long startAt, int limit) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gModels").child(AuthRef.getInstance().getUserId());
        Query query = ref.orderByChild("sortAscendingTimestamp");
        if (startAt == -123L) {
            query = query.limitToFirst(limit);
        } else {
            query = query.startAt(startAt).limitToFirst(limit);
        }

        query.keepSynced(true);
        return query;
    }

    /**
     * Same cursor paging, over the models of the given user.
     */
    public Query getModelsRef(String userId, long startAt, int limit) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gModels").child(userId);
        Query query = ref.orderByChild("sortAscendingTimestamp");
        if (startAt == -123L) {
            query = query.limitToFirst(limit);
        } else {
            query = query.startAt(startAt).limitToFirst(limit);
        }


        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getSingleImageBgRemoveRequest(String requestId) {
        // The default database is selected by the no-argument overload.
        return getSingleImageBgRemoveRequest().child(requestId);
    }

    public DatabaseReference getSingleImageBgRemoveRequest() {
        switchToDefaultRef();
        // Background removal requests are queued per current user under gRequests.
        DatabaseReference query = mDb.getReference("gRequests")
                .child(AuthRef.getInstance().getUserId()).child("apiBgRemove");
        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getVerticalSpecsRef(String modalId) {
        switchToDefaultRef();
        // Keyed by the current user and modalId under gModelTemplates, the same user node that
        // holds defaultTemplate.
        DatabaseReference query = mDb.getReference("gModelTemplates").child(AuthRef.getInstance().getUserId()).child(modalId);
        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getDefaultModelTemplateRef(String userId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gModelTemplates").child(userId).child("defaultTemplate");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getAllSpecsRef() {
        switchToDefaultRef();
        // Unlike the single-template getters, this node is not marked keepSynced.
        return mDb.getReference("gModelTemplates").child(AuthRef.getInstance().getUserId());

    }

    public Query getTempFeedsRef(int startAt, int number) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("tempFeed");
        // The window grows instead of moving: startAt 20 and number 10 gives limitToLast(30), the
        // 30 newest by ts in ascending order; the previous 20 are the newest of those and the next
        // page is the 10 oldest.
        Query query = ref.orderByChild("ts").limitToLast(number + startAt);
        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getStandsRef() {
        switchToDefaultRef();
        return mDb.getReference("gStands").child(AuthRef.getInstance().getUserId());
    }

    public DatabaseReference getYoutubeVideoRef() {
        switchToDefaultRef();
        // Video list shared by all users under gAppInit.
        return mDb.getReference("gAppInit").child("videos");
    }

    public Query getFeedsRef(int startAt, int number) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gFeeds").child(AuthRef.getInstance().getUserId());
        // Same growing window as getTempFeedsRef, ordered by timestamp.
        Query query = ref.orderByChild("timestamp").limitToLast(number + startAt);
        query.keepSynced(true);
        return query;
    }

    public Query getExploreRef(int startAt, int number) {
        switchToDefaultRef();
        // Same growing window as getTempFeedsRef, ordered by timestamp.
        Query query = mDb.getReference("gExplore").orderByChild("timestamp").limitToLast(number + startAt);
        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getCommentsRef(String ownerId, String modelId) {
        switchToDefaultRef();
        return mDb.getReference("gComments").child(ownerId).child(modelId);
    }

    /**
     * The default database is selected through getCommentsRef.
     */
    public Query getCommentRef(String ownerId, String modelId, String lastCommentId, int perPage) {
        // Push ids sort by time. A null cursor gives the newest page, otherwise the page ends at
        // the cursor comment, which is included.
        Query query = getCommentsRef(ownerId, modelId).orderByChild("id");
        if (lastCommentId != null) {
            query = query.endAt(lastCommentId);
        }
        // limitToLast keeps the perPage comments nearest the end, returned oldest first.
        return query.limitToLast(perPage);
    }

    public DatabaseReference getTermsConditionRef() {
        switchToDefaultRef();
        return mDb.getReference("gAppInit").child("texts").child("termsAndConditions");
    }

    /**
     * direction is used as the owner key under gModels; the query returns the limit most recently
     * updated models of that node, oldest first.
     */
    public Query getModelRef(String direction, int limit) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gModels").child(direction);
        Query query = ref.orderByChild("updateTimestamp").limitToLast(limit);
        query.keepSynced(true);
        return query;
    }

    public DatabaseReference getUserRef(String userId) {
        switchToDefaultRef();
        // Private user record, separate from the gProfiles node.
        return mDb.getReference("gUsers").child(userId);
    }

    public DatabaseReference getUserRef() {
        // Delegates with the current user id, and that overload selects the database.
        return getUserRef(AuthRef.getInstance().getUserId());
    }


    public DatabaseReference getUsernameRuleRef() {
        switchToDefaultRef();
        return mDb.getReference("gAppInit").child("texts").child("usernameRules");
    }

    public DatabaseReference getUsername2UserIdLookup(String username) {
        switchToDefaultRef();
        // Lookup node from a username to a user id; username is used as a path key exactly as
        // given.
        return mDb.getReference("gLookups").child("username2uid").child(username);
    }

    public DatabaseReference getUserByUsernameRef(String username) {
        // Returns the lookup node itself, not a gUsers node.
        return getUsername2UserIdLookup(username);
    }

    public DatabaseReference getGlo3DStandsRef() {
        switchToDefaultRef();
        return mDb.getReference("gAppInit").child("glo3dStands");
    }

    public DatabaseReference getFeedbackRef() {
        switchToDefaultRef();
        return mDb.getReference("gFeedbacks");
    }

    public DatabaseReference getActionMessageRef() {
        switchToDefaultRef();
        // Shared action messages, kept synced for all users.
        DatabaseReference ref = mDb.getReference("gAppInit").child("actionMessages");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getProfilesRef() {
        switchToDefaultRef();
        return mDb.getReference("gProfiles");
    }

    public Query getProfilesRef(int startAt, int itemsPerPage) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gProfiles");
        // Growing window like getTempFeedsRef: the startAt + itemsPerPage profiles with the
        // highest publicModelsCounter, lowest first; this query is not marked keepSynced.
        return ref.orderByChild("publicModelsCounter").limitToLast(startAt + itemsPerPage);
    }

    public DatabaseReference getModelsRef2() {
        switchToDefaultRef();
        // Root of all users' models, with no user key applied.
        return mDb.getReference("gModels");
    }

    public DatabaseReference getProfileRef(String userId) {
        switchToDefaultRef();
        return mDb.getReference("gProfiles").child(userId);
    }

    public DatabaseReference getProfileRef() {
        switchToDefaultRef();
        return mDb.getReference("gProfiles").child(AuthRef.getInstance().getUserId());
    }

    public Query getClientAdvisorRef(String helpSpotId) {
        // The returned query stays bound to the marketplace database even after the next default
        // getter switches back.
        switchToMarketplaceRef();
        DatabaseReference ref = mDb.getReference("gSellers");
        // Returns at most one seller whose hubspotId equals helpSpotId.
        return ref.orderByChild("hubspotId").equalTo(helpSpotId).limitToFirst(1);
    }

    public DatabaseReference getAllHotspotTemplateRef() {
        switchToDefaultRef();
        // Templates for all verticals; getVerticalHotspotTemplateRef reads one of them.
        DatabaseReference ref = mDb.getReference("gAppInit").child("verticalHotspotTemplates");
        ref.keepSynced(true);
        return ref;

    }

    public DatabaseReference getAllFeatureReportReferenceRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit").child("verticalFeatureReport");
        ref.keepSynced(true);
        return ref;

    }

    public DatabaseReference getVerticalSettingRef(String verticalId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gVerticalSettings")
                .child(AuthRef.getInstance().getUserId())
                .child(verticalId);
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getVerticalsSettingRef() {
        switchToDefaultRef();
        // All vertical settings of the current user; getVerticalSettingRef narrows this to one
        // vertical.
        DatabaseReference ref = mDb.getReference("gVerticalSettings").child(AuthRef.getInstance().getUserId());
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getVerticalFeatureReportReferenceRef(String verticalId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit")
                .child("verticalFeatureReport")
                .child(verticalId);
        ref.keepSynced(true);
        return ref;

    }

    public DatabaseReference getVerticalSubcategoryReferenceRef(String verticalId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit").child("verticals").child(verticalId);
        ref.keepSynced(true);
        return ref;

    }

    public DatabaseReference getAllVerticalSubcategoryReferenceRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit").child("verticals");
        ref.keepSynced(true);
        return ref;

    }

    public DatabaseReference getVerticalHotspotTemplateRef(String verticalId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit")
                .child("verticalHotspotTemplates")
                .child(verticalId);
        ref.keepSynced(true);
        return ref;

    }

    public DatabaseReference getGeneralUserSettingRef() {
        switchToDefaultRef();
        // Per user settings, synced so they stay cached locally.
        DatabaseReference ref = mDb.getReference("gUserSettings").child(AuthRef.getInstance().getUserId());
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getUserSettingRef() {
        // Same node as getGeneralUserSettingRef.
        return getGeneralUserSettingRef();
    }

    public DatabaseReference getHotspotReferenceRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit").child("hotspotReferences");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getHotspotTemplateRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit").child("hotspotTemplates");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getCarSpecsTemplateRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit").child("carSpecsTemplate");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getWalkaroundHotspotTemplateRef(String verticalId, String subcategoryId) {
        switchToDefaultRef();

        // Template path is hotspotTemplates24f/verticalId/subcategoryId/walkaroundTemplate under
        // gAppInit.
        DatabaseReference ref = mDb.getReference("gAppInit").child("hotspotTemplates24f")
                .child(verticalId)
                .child(subcategoryId)
                .child("walkaroundTemplate");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getFreeCreditRef(String feedbackType) {
        switchToDefaultRef();
        // Credits are grouped by feedback type first, then by the current user.
        DatabaseReference ref = mDb.getReference("gFreeCredits").child(feedbackType).child(AuthRef.getInstance().getUserId());
        ref.keepSynced(true);
        return ref;

    }

    public DatabaseReference getConnectionRef() {
        switchToDefaultRef();
        // .info/connected is Firebase's built-in boolean node that reports whether this client is
        // connected to the default database; it holds no stored data.
        return mDb.getReference(".info/connected");
    }

    public DatabaseReference getLanguageRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gAppInit")
                .child("languages");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getDbImageRef(String path) {
        switchToInitRef();
        // path is resolved from the init database's root as given, so slash-separated nested paths
        // work.
        DatabaseReference ref = mDb.getReference(path);
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getGloMembershipWarningRef() {
        switchToInitRef();
        // Warnings are read from the init database, not the default one.
        DatabaseReference ref = mDb.getReference("gWarnings");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getMembershipPlanDisplayRef() {
        switchToInitRef();
        DatabaseReference ref = mDb.getReference("gMembershipsDisplay").child("plans");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getPluginRef() {
        switchToInitRef();
        DatabaseReference ref = mDb.getReference("gPlugins");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getMembershipPlanFeatureRef() {
        switchToInitRef();
        // Sibling of the plans node under gMembershipsDisplay.
        DatabaseReference ref = mDb.getReference("gMembershipsDisplay").child("featuresMobile");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getPaymentTransactionRef() {
        // getUserRef selects the default database, so payment history sits under the current
        // user's own record with no switch here.
        DatabaseReference ref = getUserRef().child("paymentHistory");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getModelReportRef() {
        switchToReportRef();
        // Report entries are grouped by reported type: models, profiles, albums or users.
        return mDb.getReference("errorReports").child("models");
    }

    public DatabaseReference getCrashRef() {
        switchToLogRef();
        // Crash logs live in the log database, keyed by the current user.
        return mDb.getReference("androidLogs").child("crashes").child(AuthRef.getInstance().getUserId());
    }

    public DatabaseReference getFileLogsRef() {
        switchToLogRef();
        return mDb.getReference("androidLogs").child("fileExisting").child(AuthRef.getInstance().getUserId());
    }

    public DatabaseReference getProfileReportRef() {
        switchToReportRef();
        return mDb.getReference("errorReports").child("profiles");
    }

    public DatabaseReference getAlbumReportRef() {
        switchToReportRef();
        return mDb.getReference("errorReports").child("albums");
    }

    public DatabaseReference getUserReportRef() {
        switchToReportRef();
        return mDb.getReference("errorReports").child("users");
    }

    public DatabaseReference getEmbedProviderRef() {
        switchToDefaultRef();
        // Supported embed providers, shared under gAppInit.
        DatabaseReference ref = mDb.getReference("gAppInit").child("supportedUrlForEmbed");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getAdvanceVinDecipherRequestRef() {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gRequests")
                .child(AuthRef.getInstance().getUserId())
                .child("regionalVinDecoding");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getChromeVinDecipherRef(String vinNumber) {
        switchToDefaultRef();
        // Statistics are keyed by VIN first, then by the decoding source chrome.
        DatabaseReference ref = mDb.getReference("gVinStatistics").child(vinNumber).child("chrome");
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getModelRequestRef(String userId, String type, String modelId) {
        switchToDefaultRef();
        // Request path is gRequests/userId/type/modelId; the overload below uses the current user.
        DatabaseReference ref = mDb.getReference("gRequests")
                .child(userId)
                .child(type)
                .child(modelId);
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getModelRequestRef(String type, String modelId) {
        switchToDefaultRef();
        DatabaseReference ref = mDb.getReference("gRequests")
                .child(AuthRef.getInstance().getUserId())
                .child(type)
                .child(modelId);
        ref.keepSynced(true);
        return ref;
    }

    public DatabaseReference getUserRequestRef(String requestType) {
        switchToDefaultRef();
        // Parent node for all requests of one type from the current user.
        DatabaseReference ref = mDb.getReference("gRequests")
                .child(AuthRef.getInstance().getUserId())
                .child(requestType);
        ref.keepSynced(true);
        return ref;
    }

    /**
     * Get reference to root of database with path given
     *
     * @param pathSegments list of segment to the node to get reference
     * @return Reference to the database node
     */
    public DatabaseReference getRef(String... pathSegments) {
        // Never switches, so it uses whichever database the last getter selected. pathSegments
        // must hold at least one element, or pathSegments[0] throws
        // ArrayIndexOutOfBoundsException. For ("a", "b", "c") it resolves a from the root, then
        // child b, then child c.
        return getChild(mDb.getReference(pathSegments[0]), removeFirst(pathSegments));
    }

    private DatabaseReference getChild(DatabaseReference ref, String... paths) {
        // Stops once every segment has been consumed; null is also treated as no more segments.
        if (paths == null || paths.length == 0) {
            return ref;
        }
        // Each call descends one level and drops that segment, so recursion depth equals the
        // number of remaining segments.
        return getChild(ref.child(paths[0]), removeFirst(paths));
    }

    private String[] removeFirst(String... paths) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and its
        // remove would throw UnsupportedOperationException.
        List<String> pathList = new ArrayList<>(Arrays.asList(paths));
        // An empty array would throw IndexOutOfBoundsException here; getChild checks the length
        // first, and getRef has already read index 0.
        pathList.remove(0);
        return pathList.toArray(new String[0]);
    }


}
