/*
 * Background task that copies the app's smartchat.db from the data directory to the path given at
 * construction. It then reports either the destination path or the exception text in a toast on
 * the main thread.
 */
package com.ixvolia.ello.Screens;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

final class DatabasePullRunnable implements Runnable {
  final String filePath;
  final ScreenEngMenu menu;
  
  DatabasePullRunnable(final ScreenEngMenu aScreenEngMenu, final String aFilePath) {
    menu = aScreenEngMenu;
    filePath = aFilePath;
  }
  
  
  /**
   * A toast must be shown from a UI thread, so the work is posted to a Handler on the main Looper
   * instead of running on this thread.
   */
  private void showToast(final String text) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(menu.getBaseContext(), text, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public final void run() {
    // Toasts are shown on the main Looper; this thread's Looper is prepared and then quit below
    Looper.prepare();
    
    // Copying database onto sdcard
    try {
      final File sd = Environment.getExternalStorageDirectory();
      final File data = Environment.getDataDirectory();
      
      // When external storage is not writable, nothing is copied and no toast appears.
      if (sd.canWrite()) {
        final String currentDBPath = "data//" + menu.getPackageName() + "//databases//smartchat.db";
        final File currentDB = new File(data, currentDBPath);
        final File backupDB = new File(filePath);
        
        final FileChannel src = new FileInputStream(currentDB).getChannel();
        // The nested finally blocks close the output channel first and the input channel last, and
        // each close runs even when the copy throws.
        try {
          final FileChannel dst = new FileOutputStream(backupDB).getChannel();
          try {
            // Copies src.size() bytes into the output channel, starting at position 0.
            dst.transferFrom(src, 0, src.size());
          } finally {
            dst.close();
          }
        } finally {
          src.close();
        }

        showToast(backupDB.toString());
      }
    } catch (Exception e) {
      // Any failure, such as a missing database file, is both logged and shown to the user.
      DebugLog.logError("SmartChat:ScreenEngMenu", "failed to pull DB : " + e.toString());
      showToast(e.toString());
    }

    // loop() does not return until the looper is quit; it is quit first, so this thread ends.
    Looper.myLooper().quit();
    Looper.loop();
  }
}
