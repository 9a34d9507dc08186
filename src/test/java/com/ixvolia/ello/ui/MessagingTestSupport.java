package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;
import com.selnevan.ello.ui.util.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** Starts the engine on the phone's telephony store stand-in, as the default SMS app. */
final class MessagingTestSupport {
    static final Uri SMS = Uri.parse("content://sms/");

    private MessagingTestSupport() {
    }

    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(app);
        ShellTestSupport.installPhone(app);
        FakeTelephonyProvider.install();
        // The app's own store starts empty with the phone's (its thread ids start again from 1).
        SmartChatDatabaseHelper.resetInstance();
        // So does the list's cache of it (a group id the last test used names a new group now).
        Engine.initMediaStack().getConfigService().stop();
        Engine.initMediaStack().getConfigService().start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        Engine.initMediaStack().start();
        // On a phone the engine is up long before a message arrives. Its SMS and MMS observers
        // register on threads of their own, which a loaded machine can start late: a message
        // stored before then would go unseen.
        for (String uri : new String[] {"content://sms/", "content://mms-sms/"}) {
            for (int i = 0; i < 300 && shadowOf(app.getContentResolver()).getContentObservers(Uri.parse(uri)).isEmpty(); i++) {
                LockSupport.parkNanos(100000000L);
            }
        }
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppUtils.lastDefaultSmsState = true;
        return app;
    }

    static long insertSms(Application app, String address, String body, int type, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("read", read);
        values.put("date", System.currentTimeMillis());
        return Long.parseLong(app.getContentResolver().insert(SMS, values).getLastPathSegment());
    }

    static int count(Application app, String selection, String... args) {
        Cursor c = app.getContentResolver().query(SMS, new String[]{"_id"}, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the background work the screen started has shown its result. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /**
     * Taps the screen's camera button; the camera, another app, writes its photo where the screen
     * asks. A file location handed to it would throw from Android 7, so none may leave the app.
     */
    static Intent takePhoto(Activity screen, int cameraButton) throws Exception {
        List<Object> exposed = new ArrayList<>();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure()
                .penaltyListener(Runnable::run, exposed::add).build());
        screen.findViewById(cameraButton).performClick();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        assertEquals(List.of(), exposed);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return capture;
    }
}
