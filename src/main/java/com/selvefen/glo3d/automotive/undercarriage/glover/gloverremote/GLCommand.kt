/*
 * Pairs each command's one-letter code, which CommandHandler sends over BLManager, with a readable
 * title.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote

/**
 * do not change commands
 */
enum class GLCommand(val cmd: String, val title: String) {
    DriveForward("F", "Drive Forward"),
    DriveRevers("R", "Drive Revers"),
    Park("P", "Park"),
    StatusRequest("C", "Status Request")
}
