/*
 * Receives the avatar URL after ApiInteractorPicasa has parsed a profile response.
 */
package com.selvefen.glo3d.webapi.picasa;

public interface PicasaCallback {

    public void onAvatarResponse(String Url);
}
