/*
 * Receives bitmaps at the start, on preview updates and at the end of a reform.
 */
package com.selvefen.glo3d.activity.edit.editutils;

import android.graphics.Bitmap;

public interface ReformCallback {
  void onReformStart(Bitmap bmp);
  void onPreviewChange(Bitmap bmp);
  void onReformFinish(Bitmap bmp);
}
