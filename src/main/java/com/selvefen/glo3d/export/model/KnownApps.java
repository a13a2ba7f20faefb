/*
 * Lists share targets by Android package name. Each entry has the export format to send, the
 * intent extra key for the text that goes with it, and a sort position.
 */
package com.selvefen.glo3d.export.model;

import com.selvefen.glo3d.export.ExportType;

enum KnownApps {
    /**
     * Unknown has an empty package name and the plain text format. Order values run from 0 to 12
     * in declaration order.
     */
    Unknown("", ExportType.PlainText, 0),
    Instagram("com.instagram.android", ExportType.Mp4, 1),
    Youtube("com.google.android.youtube", ExportType.Mp4, 2),
    Twitter("com.twitter.android", ExportType.PlainText, 3),
    Facebook("com.facebook.katana", ExportType.PlainText, 4),
    LinkedIn("com.linkedin.android", ExportType.PlainText, 5),
    TikTok("com.zhiliaoapp.musically", ExportType.Mp4, 6),
    /**
     * The only entry with its own text extra key; all others use android.intent.extra.TEXT through
     * the three-argument constructor.
     */
    Pinterest("com.pinterest", "com.pinterest.EXTRA_DESCRIPTION", ExportType.Jpeg, 7),
    WatsApp("com.whatsapp", ExportType.Jpeg, 8),
    Wechat("com.tencent.mm", ExportType.PlainText, 9),
    GMail("com.google.android.gm", ExportType.Gif, 10),
    EMail("com.lge.email", ExportType.Gif, 11),
    TextMessage("com.android.mms", ExportType.PlainText, 12);

    private final String packageName;
    private final String extraTextKey;
    private final ExportType exportType;
    private final int order;

    KnownApps(String packageName, ExportType exportType, int order) {
        this(packageName, "android.intent.extra.TEXT", exportType, order);
    }

    KnownApps(String packageName, String extraTextKey, ExportType exportType, int order) {
        this.packageName = packageName;
        this.extraTextKey = extraTextKey;
        this.exportType = exportType;
        this.order = order;
    }

    public String getPackageName() {
        return packageName;
    }

    public ExportType getExportType() {
        return exportType;
    }

    public int getOrder() {
        return order;
    }

    public String getExtraTextKey() {
        return extraTextKey;
    }
}
