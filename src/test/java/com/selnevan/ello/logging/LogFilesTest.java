package com.selnevan.ello.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The log lines go to log0 and log1 in the files dir, which take turns once both are full. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    @Before
    public void forgetTheLastTestsFolders() throws Exception {
        // Robolectric gives each test its own folders; FileProvider keeps the first ones it saw.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void linesFillBothFilesThenTheOlderOneIsStartedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        Engine.initMediaStack().getSettings().putInt(ConfigKeys.LOG_FILE_SIZE, 3);
        ServiceController<LoggerService> service = Robolectric.buildService(LoggerService.class).create();

        for (int i = 1; i <= 7; i++) {
            DebugLog.logError("LogFilesTest", "line " + i);
        }
        Field looper = LoggerService.class.getDeclaredField("looper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service.get())).idle();
        service.destroy();

        assertEquals(List.of("line 7"), lines(new File(context.getFilesDir(), "log0.txt")));
        assertEquals(List.of("line 4", "line 5", "line 6"), lines(new File(context.getFilesDir(), "log1.txt")));
    }

    @Test
    public void sendingLogsWithoutTheMailAppSaysSo() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        // The phone has no Gmail, the one mail app the logs go to.
        shadowOf(context).checkActivities(true);
        ServiceController<LoggerService> service = Robolectric.buildService(LoggerService.class).create();

        LoggerService.sendLogs();
        Field looper = LoggerService.class.getDeclaredField("looper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service.get())).idle();
        service.destroy();

        assertEquals("Gmail is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMailedArchiveHoldsTheNewestLinesForTheMailApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NgnAppInfo.setContext(context);
        ServiceController<LoggerService> service = Robolectric.buildService(LoggerService.class).create();

        DebugLog.logError("LogFilesTest", "just before sending");
        // The mail app is another app: from Android 7 a file location handed to it throws.
        List<Object> exposed = new CopyOnWriteArrayList<>();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyListener(Runnable::run, exposed::add).build());
        LoggerService.sendLogs();
        Field looper = LoggerService.class.getDeclaredField("looper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service.get())).idle();
        service.destroy();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        assertEquals(List.of(), exposed);

        // The mail app reads the archive through the link it is given.
        Uri archive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        String zipped = "";
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                zipped += new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(zipped, zipped.contains("just before sending"));
    }

    /** The message part of each line, after the time stamp and the tag with the process id. */
    private static List<String> lines(File file) throws Exception {
        List<String> found = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            found.add(line.substring(line.indexOf("): ") + 3));
        }
        return found;
    }
}
