/*
 * Receives prepareModel events on the main thread: start, one progress step, then finish.
 */
package com.selvefen.glo3d.activity.edit.editutils;

public interface PrepareEditModelCallback {
  void onPrepareStart();
  void onPrepareProgress(int total, int current);
  void onPrepareFinish();
}
