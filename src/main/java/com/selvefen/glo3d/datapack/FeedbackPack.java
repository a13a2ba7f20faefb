/*
 * Plain holder for a feedback submission, with no parsing or validity check.
 */
package com.selvefen.glo3d.datapack;

public class FeedbackPack {
    public String platform;
    public String hardware;
    public String content;
    public String userEmail;
    public String userId;
    public long createTimestamp;
    public String subject;
    public int dataClassVersion;

    /**
     * Starts every string at "", createTimestamp at 0 and dataClassVersion at 1.
     */
    public FeedbackPack() {
        this.platform = "";
        this.hardware = "";
        this.content = "";
        this.userEmail = "";
        this.userId = "";
        this.createTimestamp = 0;
        this.subject = "";
        this.dataClassVersion = 1;
    }
}
