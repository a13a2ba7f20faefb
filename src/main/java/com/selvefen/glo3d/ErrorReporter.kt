/*
 * Offers checkForError overloads for user, profile, model and album packs, and every one returns
 * at its first statement because DISABLE_REPORT is true, so calling them has no effect.
 */
package com.selvefen.glo3d

import com.selvefen.glo3d.datapack.AlbumPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.ProfilePack
import com.selvefen.glo3d.datapack.UserPack

class ErrorReporter {
  fun checkForError(key: String, userPack: UserPack) {
    if (DISABLE_REPORT)
      return
  }

  fun checkForError(key: String, profilePack: ProfilePack) {
    if (DISABLE_REPORT)
      return
  }

  fun checkForError(modelId: String, ownerId: String, modelPack: ModelPack) {
    if (DISABLE_REPORT)
      return
  }

  fun checkForError(modelId: String, ownerId: String, lostFrame: Int, modelPack: ModelPack) {
    if (DISABLE_REPORT)
      return

  }

  fun checkForError(userId: String, albumId: String, albumPack: AlbumPack) {
    if (DISABLE_REPORT)
      return
  }

  companion object {
    /**
     * Compile-time constant read first by all five overloads.
     */
    private const val DISABLE_REPORT = true
  }
}
