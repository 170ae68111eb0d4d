package com.dropbox.sync.android;

public interface NativeApp$UnlinkListener {
  
  /**
   * Called through NativeApp.onUnlink, which catches any RuntimeException or Error thrown.
   */
  void onUnlink();
}
