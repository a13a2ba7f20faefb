/*
 * Holds upgrade-warning texts for features a membership plan does not include. A static table of
 * built-in defaults is keyed by feature name, and a parser fills one instance from a Firebase
 * DataSnapshot whose key is that feature name. Most entries carry only a message template and the
 * plan to upgrade to. The "resolution" and "watermark" entries instead keep their text in a nested
 * map of variants, and "maxFramerate" adds a frame count. The parser builds the same shapes with
 * the same variant keys, so a parsed entry has the same fields filled as the default under the
 * same key.
 */
package com.selvefen.glo3d.datapack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class MembershipWarningPack extends DataPack {

    /**
     * Built once by the static initializer below and shared across the whole process as a mutable
     * HashMap. Keys are feature names such as "cameraCapture" or "resolution". The top-level
     * default entries leave featureName as "", and only the nested variant items set it.
     */
    public static final HashMap<String, MembershipWarningPack> DEFAULT_WARNINGS = new HashMap<>();

    /**
     * Child node names read by fillFromDataSnapshot for every entry shape, including the nested
     * resolution and watermark variants.
     */
    public static final String MESSAGE = "message";
    public static final String UPGRADE_TO = "upgradeTo";

    /**
     * This class only stores the value. The defaults give 1 to the 2K variants, 6 to the 4K
     * variants and 8 to the 8K variants, and 0 everywhere else. Parsing reads it from an
     * "isAndroid" child of each resolution node.
     */
    public int isAndroid = 0;
    /**
     * Only the "resolution" and "watermark" entries fill this map, keyed by each item's
     * featureName. Every other entry keeps the empty map it starts with.
     */
    public HashMap<String, MembershipWarningPack> extraWarnings = new HashMap<>();
    /**
     * Set only for "maxFramerate": 90 in the default table, or the parsed "maximumAvailableFrames"
     * child.
     */
    public int maximumAvailableFrames = 0;
    /**
     * fillFromDataSnapshot sets this to the snapshot key. Default top-level entries keep "", and
     * variant items use keys like "4k_phone_supported".
     */
    public String featureName = "";
    /**
     * Holds a template with #-prefixed tokens such as #plan, #upgradeTo, #totalModels and
     * #resolution. Nothing in this class replaces those tokens.
     */
    public String message = "";
    public String upgradeTo = "";

    static {
        {
            // Each default lives in its own brace block, so the local name result can be reused.
            // Every block builds a fresh instance, sets its fields, then puts it under its feature
            // key.
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Camera Capture\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PRO";
            DEFAULT_WARNINGS.put("cameraCapture", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Album\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("createAlbum", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Custom Field\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("customField", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Custom Frame\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("customFrame", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Embed Model\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("embedModel", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"HTML Export\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("htmlExport", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Link External Url\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("linkExternalUrl", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            // This template also uses #maxFramerate and #maximumAvailableFrames, which pair with
            // the frame count of 90 set just below.
            result.message = "Your are currently on \"#plan\" plan that only support \"#maxFramerate\" frame rate.To activate \"#maximumAvailableFrames\" frame rate you need to upgrate to \"#upgradeTo\" plan.";
            result.upgradeTo = "PRO";
            result.maximumAvailableFrames = 90;
            DEFAULT_WARNINGS.put("maxFramerate", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            // The + only joins two literals into one string at compile time. The entry behaves
            // like the others.
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Multi Frame Download\". To activate this feature, you need to upgrade to" + "\"#upgradeTo\" plan.";
            result.upgradeTo = "PRO";
            DEFAULT_WARNINGS.put("multiFrameDownload", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Panorama\". To activate this feature, you need to upgrade to" + "\"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("panorama", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Automotive\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("automotive", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"user support via phone\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("phoneSupport", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            // Quota warnings like this one use a count token (#totalModels) rather than naming a
            // feature.
            result.message = "You reached the limit of #totalModels public models under \"#plan\" plan. To public more models, you need to upgrade to \"#upgradeTo\" plan";
            result.upgradeTo = "PRO";
            DEFAULT_WARNINGS.put("publicModel", result);
        }
        {
            // resolution warnings
            MembershipWarningPack result = new MembershipWarningPack();
            // The resolution entry leaves its own message and upgradeTo as "". Its content lives
            // in six variants: 2k, 4k and 8k, each with phone_not_supported and phone_supported.
            result.extraWarnings = new HashMap<>();
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "2k_phone_not_supported";
                item.message = "You are currently on \"#plan\" plan that only supports \"#resolution\". In order to activate \"2K resolution\" you need to upgrade to \"#upgradeTo\" plan.";
                item.upgradeTo = "PRO";
                item.isAndroid = 1;
                result.extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "2k_phone_supported";
                // This copies text from the variant stored just above, so this block must run
                // after that put. Otherwise get returns null and reading .message throws a
                // NullPointerException.
                item.message = result.extraWarnings.get("2k_phone_not_supported").message;
                item.upgradeTo = result.extraWarnings.get("2k_phone_not_supported").upgradeTo;
                item.isAndroid = 1;
                result.extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "4k_phone_not_supported";
                item.isAndroid = 6;
                // The not_supported 4K and 8K texts add the phone/desktop sentence, and the
                // matching supported texts omit it. Both variants share the same upgradeTo.
                item.message = "You are currently on \"#plan\" plan that only supports \"#resolution\". In order to activate \"4K resolution\" you need to upgrade to \"#upgradeTo\" plan. You also need a better phone or you can use desktop version";
                item.upgradeTo = "PRO";
                result.extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "4k_phone_supported";
                item.isAndroid = 6;
                item.message = "You are currently on \"#plan\" plan that only supports \"#resolution\". In order to activate \"4K resolution\" you need to upgrade to \"#upgradeTo\" plan.";
                item.upgradeTo = "PRO";
                result.extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "8k_phone_not_supported";
                item.isAndroid = 8;
                item.message = "You are currently on \"#plan\" plan that only supports \"#resolution\". In order to activate \"8K resolution\" you need to upgrade to \"#upgradeTo\" plan. You also need a better phone or you can use desktop version";
                item.upgradeTo = "BUSINESS";
                result.extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "8k_phone_supported";
                item.isAndroid = 8;
                item.message = "You are currently on \"#plan\" plan that only supports \"#resolution\". In order to activate \"8K resolution\" you need to upgrade to \"#upgradeTo\" plan.";
                item.upgradeTo = "BUSINESS";
                result.extraWarnings.put(item.featureName, item);
            }
            // The entry is registered only after all six variants are in its map.
            DEFAULT_WARNINGS.put("resolution", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Single Frame Download\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PLUS";
            DEFAULT_WARNINGS.put("singleFrameDownload", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            // The "3 models" wording is literal text, not a token, so it does not follow
            // #totalModels.
            result.message = "You have reached your limit of #totalModels models under \"#plan\" plan. To capture a new photo, you need to upgrade to \"#upgradeTo\", or" +
                    " delete an existing photo. With our free and trial version, you " +
                    "get unlimited capture, but any given time you can only have 3 " +
                    "models.";
            result.upgradeTo = "PRO";
            DEFAULT_WARNINGS.put("totalModels", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Unlisted\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PRO";
            DEFAULT_WARNINGS.put("unlistedModels", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            // The watermark entry also leaves its top-level text empty and has two variants,
            // watermark_glo and watermark_no. Both use "PRO", and their messages name plans
            // directly instead of using #upgradeTo.
            result.extraWarnings = new HashMap<>();
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "watermark_glo";
                item.message = "Your are currently on \"#plan\" plan that does not support this feature. For \"Custom Watermark\" feature you need to upgrade " +
                        "to \"PRO\" plan and for \"No Watermark\" feature you need to upgrade to \"PLUS\" plan.";
                item.upgradeTo = "PRO";
                result.extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "watermark_no";
                item.message = "Your are currently on \"#plan\" plan that does not support \"Custom Watermark\". For \"Custom Watermark\" feature you need to upgrade to \"PRO\" plan";
                item.upgradeTo = "PRO";
                result.extraWarnings.put(item.featureName, item);
            }

            DEFAULT_WARNINGS.put("watermark", result);
        }
        {
            // The blocks from here on name the local variable warning, but they follow the same
            // build-then-put pattern.
            MembershipWarningPack warning = new MembershipWarningPack();
            warning.message = "Your are currently on \"#plan\" plan that dose not support \"Hotspot\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            warning.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("hotspot", warning);
        }
        {
            MembershipWarningPack warning = new MembershipWarningPack();
            warning.message = "Your are currently on \"#plan\" plan that dose not support \"Alignment Adjustment\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            warning.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("alignmentAdjustment", warning);
        }
        {
            MembershipWarningPack warning = new MembershipWarningPack();
            warning.message = "Your are currently on \"#plan\" plan that dose not support \"Background Removal\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            warning.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("backgroundRemoval", warning);
        }
        {
            MembershipWarningPack warning = new MembershipWarningPack();
            warning.message = "Your are currently on \"#plan\" plan that dose not support \"Background Image\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            warning.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("backgroundImage", warning);
        }
        {
            MembershipWarningPack warning = new MembershipWarningPack();
            warning.message = "Your are currently on \"#plan\" plan that dose not support \"Background Blur\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            warning.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("backgroundBlur", warning);
        }
        {
            MembershipWarningPack warning = new MembershipWarningPack();
            warning.message = "Your are currently on \"#plan\" plan that dose not support \"Professional Background Removal\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            warning.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("professionalBGRemoval", warning);
        }
        {
            MembershipWarningPack warning = new MembershipWarningPack();
            warning.message = "Your are currently on \"#plan\" plan that dose not support \"White Label\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            warning.upgradeTo = "BUSINESS";
            DEFAULT_WARNINGS.put("whiteLabel", warning);
        }

        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "Your are currently on \"#plan\" plan that dose not support \"Walkaroun\". To activate this feature, you need to upgrade to \"#upgradeTo\" plan.";
            result.upgradeTo = "PRO";
            DEFAULT_WARNINGS.put("walkaround", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            result.message = "You have reached your limit of #totalCaptures captures under \"#plan\" plan. To capture a new photo, you need to upgrade to \"#upgradeTo\".";
            result.upgradeTo = "PRO";
            DEFAULT_WARNINGS.put("totalCaptures", result);
        }
        {
            MembershipWarningPack result = new MembershipWarningPack();
            // In Java, \\\" yields a backslash followed by a quote, so the stored text surrounds
            // #request with \" sequences. upgradeTo is set to "" explicitly, and no plan is named.
            result.message = "You don't have enough credits to \\\"#request\\\". Please consider getting a plan to increase your credits.";
            result.upgradeTo = "";
            DEFAULT_WARNINGS.put("totalCredits", result);
        }
    }

    /**
     * Picks an entry shape from the snapshot key and reads the matching child nodes. The
     * "resolution" and "watermark" branches rebuild only extraWarnings and leave message and
     * upgradeTo untouched. "maxFramerate" reads three values, and any other key reads two. A
     * Firebase child path that does not exist yields a snapshot whose getValue() is null, and that
     * null is what the parse helpers then receive.
     */
    @Override
    @Exclude
    public void fillFromDataSnapshot(DataSnapshot snapshot) {
        featureName = tryParsString(snapshot.getKey());
        // equalsIgnoreCase means a key such as "Resolution" or "WATERMARK" also takes the
        // nested-variant branch.
        if ("resolution".equalsIgnoreCase(featureName)) {
            // A new map replaces any variants from an earlier fill, so repeated fills do not
            // accumulate.
            extraWarnings = new HashMap<>();
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "2k_phone_not_supported";
                // The 2k node is flat, with no phone_supported/phone_not_supported split. Both 2k
                // variants therefore get identical message and upgradeTo values and differ only in
                // their key.
                item.message = tryParsString(snapshot.child("2k").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("2k").child(UPGRADE_TO).getValue());
                // Every resolution variant here passes 1 as the second argument, while the default
                // table uses 1, 6 and 8 for 2K, 4K and 8K.
                item.isAndroid = tryParsInt(snapshot.child("2k").child("isAndroid").getValue(), 1);
                extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "2k_phone_supported";
                item.message = tryParsString(snapshot.child("2k").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("2k").child(UPGRADE_TO).getValue());
                item.isAndroid = tryParsInt(snapshot.child("2k").child("isAndroid").getValue(), 1);
                extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "4k_phone_not_supported";
                // For 4k and 8k, isAndroid is read from the resolution node itself and shared by
                // both variants. The text comes from the phone_not_supported or phone_supported
                // subnode.
                item.isAndroid = tryParsInt(snapshot.child("4k").child("isAndroid").getValue(), 1);
                item.message = tryParsString(snapshot.child("4k").child("phone_not_supported").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("4k").child("phone_not_supported").child(UPGRADE_TO).getValue());
                extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "4k_phone_supported";
                item.isAndroid = tryParsInt(snapshot.child("4k").child("isAndroid").getValue(), 1);
                item.message = tryParsString(snapshot.child("4k").child("phone_supported").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("4k").child("phone_supported").child(UPGRADE_TO).getValue());
                extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "8k_phone_not_supported";
                item.isAndroid = tryParsInt(snapshot.child("8k").child("isAndroid").getValue(), 1);
                item.message = tryParsString(snapshot.child("8k").child("phone_not_supported").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("8k").child("phone_not_supported").child(UPGRADE_TO).getValue());
                extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "8k_phone_supported";
                item.isAndroid = tryParsInt(snapshot.child("8k").child("isAndroid").getValue(), 1);
                item.message = tryParsString(snapshot.child("8k").child("phone_supported").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("8k").child("phone_supported").child(UPGRADE_TO).getValue());
                extraWarnings.put(item.featureName, item);
            }
        }
        else if ("watermark".equalsIgnoreCase(featureName)) {
            // Variant text comes from the "glo" and "no" child nodes, which map to watermark_glo
            // and watermark_no.
            extraWarnings = new HashMap<>();
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "watermark_glo";
                item.message = tryParsString(snapshot.child("glo").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("glo").child(UPGRADE_TO).getValue());
                extraWarnings.put(item.featureName, item);
            }
            {
                MembershipWarningPack item = new MembershipWarningPack();
                item.featureName = "watermark_no";
                item.message = tryParsString(snapshot.child("no").child(MESSAGE).getValue());
                item.upgradeTo = tryParsString(snapshot.child("no").child(UPGRADE_TO).getValue());
                extraWarnings.put(item.featureName, item);
            }
        }
        else if ("maxFramerate".equalsIgnoreCase(featureName)) {
            message = tryParsString(snapshot.child(MESSAGE).getValue());
            upgradeTo = tryParsString(snapshot.child(UPGRADE_TO).getValue());
            // Here tryParsInt takes only the value, unlike the resolution reads above, which pass
            // 1 as a second argument.
            maximumAvailableFrames = tryParsInt(snapshot.child("maximumAvailableFrames").getValue());
        }
        else {
            // For every other key, extraWarnings and maximumAvailableFrames keep whatever they
            // held before this call.
            message = tryParsString(snapshot.child(MESSAGE).getValue());
            upgradeTo = tryParsString(snapshot.child(UPGRADE_TO).getValue());
        }
    }

    /**
     * Every parsed warning is accepted, even one whose message and upgradeTo came back empty.
     */
    @Override
    @Exclude public boolean isValid() {
        return true;
    }
}
