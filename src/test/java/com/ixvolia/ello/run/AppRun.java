package com.ixvolia.ello.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.google.android.mms.MMSPart;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.SendConf;
import com.ixvolia.ello.ui.FakeContactsProvider;
import com.ixvolia.ello.ui.FakeTelephonyProvider;
import com.ixvolia.ello.ui.PhoneSearchManager;
import com.ixvolia.ello.ui.PhoneSmsManager;
import com.ixvolia.ello.ui.PhoneTelephonyManager;
import com.ixvolia.ello.ui.ShellTestSupport;
import com.ixvolia.mmslib.MmsThroughLibraryTest;
import com.ixvolia.stubs.ims.ImsCore;
import com.ixvolia.stubs.mmsc.MmscServer;
import com.ixvolia.stubs.provisioning.ProvisioningServer;
import com.klinker.android.send_message.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.LinkedHashMap;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.HashSet;
import java.security.Permission;
import java.security.ProtectionDomain;
import java.lang.instrument.ClassFileTransformer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Starts the app the way a phone does, with Robolectric as the host: the manifest's application,
 * then a component of the manifest (MessagesLauncher unless app.start names another), then the
 * user's steps. After each step it prints the visible text of the window on top and saves it as
 * target/screens/NN-Name.png. Run it as the README says:
 * mvn -q test -Dtest=AppRun -Dapp.start=... -Dapp.steps="grant;tap:id;type:id=text;keys:id=text;ime:id;menu:id;back;wait:ms"
 * <p>
 * It also plays the phone's system between the steps: it runs the services the app starts
 * (bound ones through Robolectric's real service binding), fires its AlarmManager alarms when
 * they come due, follows the activities it opens (onNewIntent for an open single-top, single-task
 * or single-instance screen; the screen one covers pauses and stops, and restarts when it shows
 * again), launches a notification's full-screen intent, carries the SMS and
 * MMS the app hands to SmsManager (to the MMSC stand-in), and answers for the phone's other apps
 * (a dialer, a browser, a messaging app, a mail app, a gallery and a camera). The phone's own
 * messaging store is the test tree's FakeTelephonyProvider, its contacts and call log FakeContactsProvider. Stand-ins: -Dapp.stubs=provisioning:port,
 * ims:port,mmsc:port; the provisioning stand-in hands out the IMS core's and the MMSC's ports.
 * <p>
 * {@code start:<activity class>} opens any screen of the app, as a launcher icon or a shortcut
 * would open an entry of it; a run that opens an inner screen this way begins behind whatever
 * gate the screens before it keep (the README's activation run opens the number screen behind
 * the trial code dialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneSmsManager.class, PhoneTelephonyManager.class, PhoneSearchManager.class})
public class AppRun {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int screen;
    /** How many of the app's toasts the run has printed. */
    private int toastsShown;
    private ProvisioningServer provisioning;
    /** The provisioning stand-in's settings: it hands out the ports the IMS core and MMSC run on. */
    private Properties network;
    private ImsCore ims;
    private MmscServer mmsc;
    /** The ports the stand-ins listen on, the ends of every connection between them and the app. */
    private final Set<Integer> standInPorts = new HashSet<>();
    /** What the phone's SMS and MMS services last took from the app, per SmsManager. */
    private final Map<Object, Object> handled = new IdentityHashMap<>();
    /** the ids of the notifications showing at the last turn */
    private Set<Integer> showing = new HashSet<>();
    /** The app asked the system to become the default SMS app. */
    private boolean smsRoleAsked;
    /** The services the app started and that still run, with the last start id each was given. */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<ComponentName, Integer> startIds = new LinkedHashMap<>();
    /** The running services that asked to be started again after their process dies (START_STICKY). */
    private final Set<ComponentName> sticky = new HashSet<>();
    /** The services the app asked to start (true) and to stop (false), in the order it asked. */
    private final List<Map.Entry<Intent, Boolean>> serviceRequests = new ArrayList<>();
    /** The app's process has died and none has been started since. */
    private boolean dead;
    /** How far time:+ steps moved the phone's wall clock ahead of this machine's. */
    private long wallClockAhead;
    /** The Wi-Fi signal, in dBm, that the platform reports. */
    private int rssi = -55;
    private boolean wifiOn = true;
    /** The cellular data network's type (data:edge|3g|hspa|lte), EDGE at first. */
    private int dataNetwork = TelephonyManager.NETWORK_TYPE_EDGE;
    /** The Bluetooth headset the phone pairs with, and the profile the app reads it through. */
    private BluetoothHeadset headsetProfile;

    @Test
    @Config(shadows = PhoneBluetoothAdapter.class)
    public void run() throws Exception {
        for (String stub : System.getProperty("app.stubs", "").split(",")) {
            if (!stub.isEmpty()) stub(stub);
        }
        // The app's System.exit ends its process, not the phone: the run goes on as kill does.
        System.setSecurityManager(new NoExit());
        try {
            start(System.getProperty("app.start", "com.ixvolia.ello.ui.MessagesLauncher"),
                    System.getProperty("app.action"), System.getProperty("app.extras", ""));
            for (String step : System.getProperty("app.steps", "").split(";")) {
                if (!step.trim().isEmpty()) step(step.trim());
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * Starts a stand-in from stubs/ on loopback, provisioning:port, ims:port or mmsc:port (0 picks
     * a free port), and returns its port. The provisioning stand-in hands out the IMS core's and
     * the MMSC's ports.
     */
    public int stub(String spec) throws IOException {
        int port = startStub(spec);
        standInPorts.add(port);
        return port;
    }

    private int startStub(String spec) throws IOException {
        int port = Integer.parseInt(spec.substring(spec.indexOf(':') + 1));
        if (network == null) network = provisioningSettings();
        if (spec.startsWith("provisioning:")) {
            provisioning = new ProvisioningServer(network);
            return provisioning.start(port);
        } else if (spec.startsWith("mmsc:")) {
            mmsc = new MmscServer();
            port = mmsc.start(port);
            network.setProperty("mmsc.port", Integer.toString(port));
            return port;
        }
        ims = new ImsCore();
        ims.start(port);
        network.setProperty("pcscf.port", Integer.toString(ims.getPort()));
        return ims.getPort();
    }

    /** The provisioning stand-in's settings, with those the run sets: -Dapp.provisioning=key=value,... */
    private static Properties provisioningSettings() throws IOException {
        Properties p = ProvisioningServer.defaultSettings();
        for (String kv : System.getProperty("app.provisioning", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.setProperty(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return p;
    }

    /** Launches a component of the manifest with an optional action and key=value extras. */
    public Activity start(String component, String action, String extras) throws Exception {
        // bindService runs the bound service (onCreate, onBind) and hands its binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        noteServiceRequests();
        phoneClock();
        Looper.setObserver(new Looper.Observer() {
            public Object messageDispatchStarting() {
                return null;
            }

            public void messageDispatched(Object token, Message message) {
                dispatched.incrementAndGet();
            }

            public void dispatchingThrewException(Object token, Message message, Exception e) {
                dispatched.incrementAndGet();
            }
        });
        // The phone's own messaging store (content://sms, mms, mms-sms).
        FakeTelephonyProvider.install();
        // Its contacts and its call log (content://com.android.contacts, call_log).
        FakeContactsProvider.install();
        insertSim(System.getProperty("app.sim.imsi", "001010123456789"), System.getProperty("app.sim.msisdn", "5550100200"));
        maker(System.getProperty("app.maker", ""));
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), component));
        for (String kv : extras.split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        launch(intent);
        settle(Duration.ofSeconds(Long.getLong("app.wait", 3)));
        show("start");
        return top();
    }

    /**
     * Runs one step. What the user does in the app: tap:id (a view that listens to touches gets
     * the touch events), longtap:id (a long press, see longTap), type:id=text (the whole text at
     * once), keys:id=text (typed on the phone's keyboard, a key at a time), ime:id (the
     * keyboard's action key: done, search, send), pick:id=item (a spinner's item), menu:id (an item of
     * the popup menu showing, else of the screen's options menu), back,
     * wait:ms, start:activity (opens any screen of the app). What the user does to the phone and
     * in its system dialogs: grant, deny,
     * wifi:on|off, rssi:dBm, data:edge|3g|hspa|lte (the cellular data network), headset:on|off,
     * bt:on|off, sim2:on, sim:IMSI|absent, airplane:on|off, notification:n (taps the n-th notification showing), screen:on|off,
     * charger:on|off, dial:number (through the dialer), hangup (the cellular call ends),
     * contact:name=number (a contact saved on the phone), calllog (prints the phone's call log),
     * time:+seconds (the phone's clocks move forward, the wall clock the app reads among them,
     * firing the alarms that fall due), kill (the app's process dies, see kill()), reboot (the
     * phone restarts), update:versionCode (the app's package is replaced). What the phone's other
     * apps do: sendto:uri, share:text|image, broadcast:action[,extra=value...]. What the
     * network brings: sms:from=text (over the cellular network), mms:from (a WAP push from the
     * MMSC stand-in), ims:line (a console line for the IMS core stand-in: sms to from text, call
     * to from, bye, users). An id named android:name is the platform's, such as a dialog's
     * android:button1, and the text @otp is the code the provisioning stand-in last texted, as the
     * user reads it off the SMS.
     */
    public Activity step(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        try {
            perform(verb, arg, step);
            settle(Duration.ofMillis(500));
        } catch (Exit e) {
            System.out.println("!! the app called System.exit(" + e.status + ")");
            kill();
            settle(Duration.ofMillis(500));
        }
        show(step);
        return top();
    }

    private void perform(String verb, String arg, String step) throws Exception {
        if (verb.equals("kill")) {
            kill();
        } else if (verb.equals("reboot")) {
            reboot();
        } else if (verb.equals("update")) {
            update(Integer.parseInt(arg));
        } else if (verb.equals("tap")) {
            tap(find(arg));
        } else if (verb.equals("longtap")) {
            longTap(find(arg));
        } else if (verb.equals("type")) {
            String text = arg.substring(arg.indexOf('=') + 1);
            if (text.equals("@otp")) text = provisioning.lastOtp();
            ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(text);
        } else if (verb.equals("keys")) {
            keys((TextView) find(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
        } else if (verb.equals("ime")) {
            TextView field = (TextView) find(arg);
            EditorInfo editor = new EditorInfo();
            field.onCreateInputConnection(editor).performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
        } else if (verb.equals("pick")) {
            android.widget.Spinner spinner = (android.widget.Spinner) find(arg.substring(0, arg.indexOf('=')));
            for (int i = 0; i < spinner.getCount(); i++) {
                if (String.valueOf(spinner.getItemAtPosition(i)).equals(arg.substring(arg.indexOf('=') + 1))) spinner.setSelection(i);
            }
        } else if (verb.equals("menu")) {
            android.widget.PopupMenu popup = popup();
            if (popup == null) {
                shadowOf(top()).clickMenuItem(id(arg));
            } else {
                // An item of the popup menu showing: the touch picks it, as the phone's popup does (a disabled one does nothing).
                android.view.MenuItem item = popup.getMenu().findItem(id(arg));
                if (item == null || !item.isVisible()) throw new IllegalArgumentException("no item " + arg + " in the popup menu");
                popup.getMenu().performIdentifierAction(item.getItemId(), 0);
            }
        } else if (verb.equals("back")) {
            Dialog dialog = dialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                top().onBackPressed();
            }
        } else if (verb.equals("grant")) {
            grant();
        } else if (verb.equals("deny")) {
            deny();
        } else if (verb.equals("dial")) {
            dial(arg, null);
        } else if (verb.equals("hangup")) {
            hangup();
        } else if (verb.equals("headset")) {
            Intent plug = new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", arg.equals("on") ? 1 : 0)
                    .putExtra("name", "Headset").putExtra("microphone", 1);
            RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setWiredHeadsetOn(arg.equals("on"));
            RuntimeEnvironment.getApplication().sendStickyBroadcast(plug);
        } else if (verb.equals("notification")) {
            tapNotification(Integer.parseInt(arg));
        } else if (verb.equals("screen")) {
            screen(arg.equals("on"));
        } else if (verb.equals("charger")) {
            charger(arg.equals("on"), true);
        } else if (verb.equals("bt")) {
            bluetoothHeadset(arg.equals("on"));
        } else if (verb.equals("sim2")) {
            secondSim();
        } else if (verb.equals("sim")) {
            sim(arg);
        } else if (verb.equals("airplane")) {
            airplane(arg.equals("on"));
        } else if (verb.equals("start")) {
            Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), arg));
            launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (verb.equals("sendto")) {
            fromOtherApp(new Intent(Intent.ACTION_SENDTO, Uri.parse(arg)));
        } else if (verb.equals("share")) {
            Intent send = new Intent(Intent.ACTION_SEND);
            if (arg.equals("image")) {
                send.setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture(new File(
                        new File(System.getProperty("app.screens", "target/screens")).getAbsoluteFile().getParentFile(),
                        "gallery/picture.png"))));
            } else {
                send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
            }
            fromOtherApp(send);
        } else if (verb.equals("broadcast")) {
            testerCommand(arg.split(","));
        } else if (verb.equals("wait")) {
            settle(Duration.ofMillis(Long.parseLong(arg)));
        } else if (verb.equals("time")) {
            advance(Duration.ofSeconds(Long.parseLong(arg.replace("+", ""))));
        } else if (verb.equals("wifi")) {
            wifiOn = arg.equals("on");
            wifi(true);
        } else if (verb.equals("rssi")) {
            rssi = Integer.parseInt(arg);
            wifi(false);
            Intent changed = new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi);
            RuntimeEnvironment.getApplication().sendBroadcast(changed);
        } else if (verb.equals("data")) {
            dataNetwork = arg.equals("lte") ? TelephonyManager.NETWORK_TYPE_LTE : arg.equals("hspa") ? TelephonyManager.NETWORK_TYPE_HSPA
                    : arg.equals("3g") ? TelephonyManager.NETWORK_TYPE_UMTS : TelephonyManager.NETWORK_TYPE_EDGE;
            wifi(false);
            NetworkInfo mobile = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
        } else if (verb.equals("ims")) {
            System.out.println("ims> " + arg + "\n" + ims.command(arg));
        } else if (verb.equals("sms")) {
            sms(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        } else if (verb.equals("mms")) {
            mms(arg);
        } else if (verb.equals("contact")) {
            FakeContactsProvider.addContact(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        } else if (verb.equals("calllog")) {
            callLog();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Turns the app's System.exit into an Exit, before the phone's own process ends. */
    public static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new Exit(status);
        }
    }

    /** What System.exit does to the app's process, caught before the phone's own process ends. */
    private static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    /**
     * The app's process dies (a crash, System.exit or the system killing it): its screens and
     * services go without a callback. The system starts again, in a new process, the services it
     * had been asked to start but had not yet run (with their intents) and the START_STICKY ones
     * (with no intent); otherwise the next screen the user opens starts the process.
     */
    private void kill() throws Exception {
        System.out.println("!! the app's process dies");
        Application app = RuntimeEnvironment.getApplication();
        Map<ComponentName, Intent> restart = new LinkedHashMap<>();
        Map.Entry<Intent, Boolean> request;
        while ((request = nextServiceRequest()) != null) {
            ComponentName name = request.getKey().getComponent();
            if (name == null) continue;
            if (request.getValue()) restart.put(name, request.getKey()); else restart.remove(name);
        }
        while (shadowOf(app).getNextStartedActivity() != null) {
            // never opened
        }
        for (ComponentName name : sticky) restart.putIfAbsent(name, null);
        stack.clear();
        services.clear();
        startIds.clear();
        sticky.clear();
        dead = true;
        // A new process has the in-call screens' presenter and call list afresh; the run's one JVM
        // would keep the dead process's, set up for its TelephoneService.
        ReflectionHelpers.setStaticField(com.ixvolia.android.incallui.InCallPresenter.class, "instance", null);
        ReflectionHelpers.setStaticField(com.ixvolia.android.incallui.CallList.class, "instance", null);
        if (restart.isEmpty()) return;
        // The services being restarted count as running when the new process starts.
        runningServices(restart.keySet());
        processStart();
        for (Map.Entry<ComponentName, Intent> start : restart.entrySet()) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(start.getKey().getClassName());
            System.out.println("-> service " + cls.getSimpleName() + " (restarted" + (start.getValue() == null ? ", no intent)" : ")"));
            try {
                ServiceController<? extends Service> service = Robolectric.buildService(cls, start.getValue()).create();
                services.put(start.getKey(), service);
                startIds.put(start.getKey(), 1);
                if (service.get().onStartCommand(start.getValue(), 0, 1) == Service.START_STICKY) sticky.add(start.getKey());
            } catch (RuntimeException e) {
                // The run's one JVM keeps the old process's statics, which a new process would not have.
                System.out.println("!! service " + start.getKey().getShortClassName() + " crashed on restart: " + e);
            }
        }
        runningServices(services.keySet());
    }

    /**
     * The phone restarts: the app's process dies and its alarms go with the phone's (none
     * survive a restart), no service of it is restarted, and once up the phone sends
     * BOOT_COMPLETED to the app's receivers, in a new process of the app.
     */
    private void reboot() throws Exception {
        System.out.println("!! the phone restarts");
        while (nextServiceRequest() != null) {
            // the system's pending starts go with it
        }
        sticky.clear();
        endProcess();
        RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class).cancelAll();
        processStart();
        System.out.println("-> broadcast BOOT_COMPLETED");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** The app's process dies with all it holds, which the run's one JVM would keep (see kill()). */
    private void endProcess() throws Exception {
        kill();
        // A new process has NativeService's start guard afresh; the run's one JVM keeps the old one's.
        ReflectionHelpers.setStaticField(com.selnevan.ello.NativeService.class, "serviceStarted", false);
        // So are its SIP stack (the native library's, which dies with it) and its registration
        // state, which the old process's would have the boot or update start take for done ("Registered on
        // wifi"); the dead process's stack goes without a word. Its engine is started again by the
        // new process's own start.
        if (com.selnevan.ello.ngn.cache.NgnShimLayerService.sipStack != null) com.selnevan.ello.ngn.cache.NgnShimLayerService.sipStack.abandon();
        com.selnevan.ello.ngn.cache.NgnShimLayerService.sipStack = null;
        com.selnevan.ello.ngn.cache.NgnShimLayerService.registrationSession = null;
        com.selnevan.ello.ngn.cache.FeatureFlags.registered = com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered = com.selnevan.ello.ngn.cache.FeatureFlags.cellularRegistered = false;
        com.selnevan.ello.ngn.cache.FeatureFlags.registrationInProgress = com.selnevan.ello.ngn.cache.FeatureFlags.deregistrationInProgress = false;
        com.selnevan.ello.ngn.cache.FeatureFlags.deregistered = true;
        com.selnevan.ello.ui.util.RegistrationRulesUtil.regStatus = com.selnevan.ello.ui.util.RegistrationRulesUtil.RegStatus.STATUS_NOT_REGISTERED;
        com.selnevan.ello.ui.util.RegistrationRulesUtil.RegFeatureTags.mmtel = com.selnevan.ello.ui.util.RegistrationRulesUtil.RegFeatureTags.chat = com.selnevan.ello.ui.util.RegistrationRulesUtil.RegFeatureTags.ipCall = com.selnevan.ello.ui.util.RegistrationRulesUtil.RegFeatureTags.wifiSms = false;
    }

    /**
     * The app is updated: the installer replaces its package by the given version (the package
     * manager reports that versionCode), which ends the app's process and stops its services, and
     * the phone then sends MY_PACKAGE_REPLACED to the app, in a new process of it.
     */
    private void update(int versionCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("!! the app is updated to versionCode " + versionCode);
        while (nextServiceRequest() != null) {
            // the installer stops the package's services
        }
        sticky.clear();
        endProcess();
        Map<String, PackageInfo> installed = ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowPackageManager.class, "packageInfos");
        installed.get(app.getPackageName()).setLongVersionCode(versionCode);
        processStart();
        System.out.println("-> broadcast MY_PACKAGE_REPLACED");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    }

    /** A new process of the app: the system creates its application first. */
    private void processStart() {
        if (!dead) return;
        dead = false;
        System.out.println("-> new process: " + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ".onCreate");
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** What ActivityManager.getRunningServices reports to the app. */
    private static void runningServices(Set<ComponentName> names) {
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName name : names) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = name;
            running.add(info);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)).setServices(running);
    }

    /**
     * The phone: its dialer, browser, messaging app and telephony, a SIM (its IMSI, the operator its first digits name, its own number), airplane
     * mode off and a Wi-Fi connection.
     */
    private void insertSim(String imsi, String msisdn) {
        Application app = RuntimeEnvironment.getApplication();
        ShellTestSupport.installPhone(app);
        // The phone's own messaging app, which the tutorial shows beside the app.
        ComponentName messaging = new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messaging);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messaging, sendTo);
        // The phone names its messaging app the default SMS app until the user picks another.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(messaging.getPackageName());
        // On-screen keys: the phone has no menu key, so the screens show their actions in the action bar.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        wifi(false);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSubscriberId(imsi);
        phone.setSimOperator(imsi.substring(0, 5));
        phone.setNetworkOperator(imsi.substring(0, 5));
        phone.setLine1Number(msisdn);
        phone.setSimCountryIso("us");
        phone.setNetworkCountryIso("us");
        // The dialer's name, as the phone's launcher shows it.
        ActivityInfo dialer = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_DIAL), 0).activityInfo;
        dialer.nonLocalizedLabel = "Phone";
        dialer.applicationInfo.nonLocalizedLabel = "Phone";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(dialer);
        // A mail app, a gallery and a camera.
        installApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", Intent.ACTION_SEND, "*/*");
        installApp("com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", Intent.ACTION_GET_CONTENT, "image/*");
        installApp("com.android.camera2", "com.android.camera.CaptureActivity", MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The remote tester app, which listens for the app's NOTIFY_* broadcasts.
        testerListens();
        // Bluetooth is on, with its headset profile (no headset paired yet).
        BluetoothAdapter adapter = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        if (headsetProfile == null) headsetProfile = Shadow.newInstanceOf(BluetoothHeadset.class);
        handOutHeadsetProxy(adapter);
        // The phone lies on its charger, its screen on, the screen-off timeout 30 s.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        charger(true, false);
    }

    /**
     * As a phone's adapter while Bluetooth is on, a headset proxy for each getProfileProxy: the
     * shadow drops its proxy when the app closes one, so it gets it back at once.
     */
    private void handOutHeadsetProxy(BluetoothAdapter adapter) {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
        adapter.getProfileProxy(RuntimeEnvironment.getApplication(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
            }

            @Override
            public void onServiceDisconnected(int profile) {
                handOutHeadsetProxy(adapter);
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * The phone's Bluetooth adapter, whose profile proxy connects later, on the main thread, as a
     * phone's Bluetooth service binds it, where Robolectric's adapter connects it inside
     * getProfileProxy, before the caller has set up what listens to the proxy (the in-call audio
     * routing a call starts with a headset paired).
     */
    @org.robolectric.annotation.Implements(BluetoothAdapter.class)
    public static class PhoneBluetoothAdapter extends org.robolectric.shadows.ShadowBluetoothAdapter {
        @org.robolectric.annotation.Implementation
        @Override
        protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
            if (listener == null || !hasActiveProfileProxy(profile)) {
                return super.getProfileProxy(context, listener, profile);
            }
            new android.os.Handler(Looper.getMainLooper()).post(() -> super.getProfileProxy(context, listener, profile));
            return true;
        }
    }

    /**
     * The Wi-Fi as the platform reports it: on and connected to "home" with the current RSSI (its
     * signal level computed as the platform does), or off with the cellular data network active.
     * With broadcasts, the ones a phone sends when Wi-Fi goes on or off.
     */
    private void wifi(boolean broadcasts) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        int previous = wifi.getWifiState();
        wifi.setWifiEnabled(wifiOn);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (wifiOn) {
            shadowOf(wifiInfo).setSSID("home");
            shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
            shadowOf(wifiInfo).setNetworkId(1);
            shadowOf(wifiInfo).setRssi(rssi);
            shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        } else {
            shadowOf(wifiInfo).setSupplicantState(SupplicantState.DISCONNECTED);
        }
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        // WifiManager.calculateSignalLevel: -100 dBm and below is level 0, -55 and above the top level.
        ShadowWifiManager.setSignalLevelInPercent(Math.max(0, Math.min(45, rssi + 100)) / 45f);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(wifiOn ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                wifiOn ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        connectivity.addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifiNetwork);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(airplane ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, dataNetwork, true, airplane ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity.addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE), mobile);
        connectivity.setActiveNetworkInfo(wifiOn ? wifiNetwork : airplane ? null : mobile);
        connectivity.setNetworkCallbacksEnabled(true);
        announceNetworks();
        if (!broadcasts) return;
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, wifi.getWifiState())
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiNetwork);
        if (wifiOn) state.putExtra(WifiManager.EXTRA_BSSID, wifiInfo.getBSSID()).putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo);
        app.sendStickyBroadcast(state);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiNetwork)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO, wifiOn || airplane ? null : mobile)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !wifiOn && airplane));
    }

    private static void installApp(String pkg, String activity, String action, String type) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The SIM's number as the network writes it, with the country code. */
    private static String ownNumber() {
        String msisdn = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class).getLine1Number();
        return msisdn.startsWith("+") ? msisdn : "+1" + msisdn;
    }

    private static boolean defaultSmsApp() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(app));
    }

    /**
     * An SMS from the cellular network: its SMS-DELIVER PDUs (GSM 7-bit, or UCS-2 when the text
     * needs it; a long text in concatenated parts) go to the default SMS app as SMS_DELIVER, then
     * to every app as SMS_RECEIVED; when the app is not the default one, the phone's own store
     * keeps the message.
     */
    private void sms(String from, String text) {
        Application app = RuntimeEnvironment.getApplication();
        List<byte[]> pdus = new ArrayList<>();
        boolean gsm = GsmAlphabet.countGsmSeptetsUsingTables(text, true, 0, 0) >= 0;
        int single = gsm ? 160 : 70, part = gsm ? 153 : 67;
        int parts = text.length() <= single ? 1 : (text.length() + part - 1) / part;
        for (int i = 0; i < parts; i++) {
            String chunk = parts == 1 ? text : text.substring(i * part, Math.min(text.length(), (i + 1) * part));
            byte[] header = parts == 1 ? null : new byte[] {0x00, 0x03, 0x2A, (byte) parts, (byte) (i + 1)};
            pdus.add(smsDeliverPdu(from, chunk, gsm, header));
        }
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", pdus.toArray(new Object[0])).putExtra("format", "3gpp")
                .putExtra("subscription", SubscriptionManager.getDefaultSmsSubscriptionId()).putExtra("slot", 0)
                .putExtra("phone", 0);
        if (defaultSmsApp()) {
            deliverTo(deliver);
        } else {
            ContentValues values = new ContentValues();
            values.put("address", from);
            values.put("body", text);
            values.put("type", 1);
            values.put("date", System.currentTimeMillis() + wallClockAhead);
            values.put("date_sent", System.currentTimeMillis() + wallClockAhead);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        app.sendOrderedBroadcast(new Intent(deliver).setAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), null);
    }

    /** Sends an ordered broadcast to the default SMS app's receiver for it, as the phone does. */
    private static void deliverTo(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (receiver.activityInfo.packageName.equals(app.getPackageName())) {
                app.sendOrderedBroadcast(new Intent(intent).setComponent(
                        new ComponentName(app.getPackageName(), receiver.activityInfo.name)), null);
                // One broadcast at a time, as the system sends them.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** A 3GPP TS 23.040 SMS-DELIVER PDU with no SMSC address in front. */
    private static byte[] smsDeliverPdu(String from, String text, boolean gsm, byte[] header) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(header != null ? 0x44 : 0x04);
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00);
        pdu.write(gsm ? 0x00 : 0x08);
        Calendar now = Calendar.getInstance();
        writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        byte[] userData;
        if (gsm) {
            try {
                // The first byte is the length in septets, header included.
                userData = header == null ? GsmAlphabet.stringToGsm7BitPacked(text)
                        : GsmAlphabet.stringToGsm7BitPackedWithHeader(text, header);
            } catch (EncodeException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            byte[] ucs2 = text.getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream ud = new ByteArrayOutputStream();
            if (header != null) {
                ud.write(header.length);
                ud.write(header, 0, header.length);
            }
            ud.write(ucs2, 0, ucs2.length);
            byte[] body = ud.toByteArray();
            userData = new byte[body.length + 1];
            userData[0] = (byte) body.length;
            System.arraycopy(body, 0, userData, 1, body.length);
        }
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | low);
        }
    }

    /**
     * An MMS from another phone (mms:from[,other member...], to this phone and the other members
     * named): its M-Send.req (a text part) goes to the MMSC stand-in, and the
     * M-Notification.ind the MMSC serves for it comes as a WAP push: WAP_PUSH_DELIVER to the
     * default SMS app, then WAP_PUSH_RECEIVED to every app.
     */
    private void mms(String arg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] to = arg.split(",");
        String from = to[0];
        to[0] = ownNumber();
        String url = "http://127.0.0.1:" + network.getProperty("mmsc.port") + "/mms";
        MMSPart text = new MMSPart();
        text.Name = "text";
        text.MimeType = "text/plain";
        text.Data = ("MMS from " + from).getBytes(StandardCharsets.UTF_8);
        byte[] sendReq = Transaction.getBytes(app, false, from, to, new MMSPart[] {text}, null).bytes;
        byte[] sendConf = send(url, sendReq, from);
        SendConf conf = (SendConf) new PduParser(sendConf).parse();
        String id = new String(conf.getMessageId(), StandardCharsets.US_ASCII);
        byte[] notification = MmsThroughLibraryTest.exchange(url + "/" + id + "/notification", null);
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("transactionId", 0).putExtra("pduType", 0x06)
                .putExtra("header", new byte[0]).putExtra("data", notification)
                .putExtra("subscription", SubscriptionManager.getDefaultSmsSubscriptionId());
        if (defaultSmsApp()) deliverTo(push);
        app.sendOrderedBroadcast(new Intent(push).setAction(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION), null);
    }

    /** The cellular call the phone's dialer placed (the number it called) and when, until hangup. */
    private String cellularCall;
    private long cellularCallStart;

    /** Prints the phone's call log, newest first, a row a line. */
    private void callLog() {
        try (android.database.Cursor c = FakeContactsProvider.calls()) {
            if (c.getCount() == 0) System.out.println("call log: empty");
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE));
                System.out.println("call log: " + c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) + ", "
                        + (type == CallLog.Calls.INCOMING_TYPE ? "incoming" : type == CallLog.Calls.OUTGOING_TYPE ? "outgoing"
                        : type == CallLog.Calls.MISSED_TYPE ? "missed" : "type " + type) + ", "
                        + c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DURATION)) + " s"
                        + (c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.NEW)) == 1 ? ", new" : ""));
            }
        }
    }

    /**
     * The phone's SMS and MMS services: each text the app hands to SmsManager goes out over the
     * cellular network (its sent intents report success); an MMS it sends or downloads goes to or
     * from the MMSC (the URL the app gives, else the MMSC of this run) through the PDU file the app
     * names, and its sent or downloaded intent reports back.
     */
    private void messages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<SmsManager> managers = new ArrayList<>();
        managers.add(SmsManager.getDefault());
        // The app may ask for the SmsManager of a subscription (-1: none given).
        for (int sub = -1; sub <= 2; sub++) if (sub != 0) managers.add(SmsManager.getSmsManagerForSubscriptionId(sub));
        List<Object> texts;
        synchronized (PhoneSmsManager.sent) {
            texts = new ArrayList<>(PhoneSmsManager.sent);
            PhoneSmsManager.sent.clear();
        }
        for (Object sent : texts) {
            if (sent instanceof ShadowSmsManager.TextSmsParams) {
                ShadowSmsManager.TextSmsParams text = (ShadowSmsManager.TextSmsParams) sent;
                System.out.println("-> cellular SMS to " + text.getDestinationAddress() + ": " + text.getText());
                if (text.getSentIntent() != null) text.getSentIntent().send(app, Activity.RESULT_OK, null);
            } else {
                ShadowSmsManager.TextMultipartParams multipart = (ShadowSmsManager.TextMultipartParams) sent;
                System.out.println("-> cellular SMS to " + multipart.getDestinationAddress() + ": " + String.join("", multipart.getParts()));
                if (multipart.getSentIntents() != null) {
                    for (PendingIntent intent : multipart.getSentIntents()) if (intent != null) intent.send(app, Activity.RESULT_OK, null);
                }
            }
        }
        for (SmsManager manager : managers) {
            ShadowSmsManager phone = shadowOf(manager);
            ShadowSmsManager.SendMultimediaMessageParams send = phone.getLastSentMultimediaMessageParams();
            if (send != null && firstSeen(send)) {
                String url = send.getLocationUrl() != null ? send.getLocationUrl()
                        : "http://127.0.0.1:" + network.getProperty("mmsc.port") + "/mms";
                System.out.println("-> MMS sent through the phone to " + url);
                byte[] conf = send(url, read(send.getContentUri()), ownNumber());
                send.getSentIntent().send(app, Activity.RESULT_OK, new Intent().putExtra(SmsManager.EXTRA_MMS_DATA, conf));
            }
            ShadowSmsManager.DownloadMultimediaMessageParams download = phone.getLastDownloadedMultimediaMessageParams();
            if (download != null && firstSeen(download)) {
                System.out.println("-> MMS downloaded through the phone from " + download.getLocationUrl());
                byte[] retrieved = MmsThroughLibraryTest.exchange(download.getLocationUrl(), null);
                // Through the descriptor: closing a ParcelFileDescriptor needs java.io opened on Java 17.
                try (FileOutputStream out = new FileOutputStream(app.getContentResolver()
                        .openFileDescriptor(download.getContentUri(), "w").getFileDescriptor())) {
                    out.write(retrieved);
                }
                download.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
            }
        }
    }

    /** Posts an M-Send.req to the MMSC as the carrier's network carries it: with the sending phone's number. */
    private static byte[] send(String url, byte[] sendReq, String sender) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
        c.setRequestProperty(MmscServer.SENDER_HEADER, sender);
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(sendReq);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private boolean firstSeen(Object request) {
        return handled.put(request, request) == null;
    }

    private static byte[] read(Uri uri) throws IOException {
        ParcelFileDescriptor file = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(uri, "r");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file.getFileDescriptor())) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Does what a user does in the system's dialogs: allows every permission and the battery
     * whitelist, and makes the app the default SMS app when it asked to be.
     */
    private void grant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        if (smsRoleAsked) {
            smsRoleAsked = false;
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            // The system's dialog covered the screen, which resumes when it closes.
            stack.get(stack.size() - 1).pause().resume();
        }
        ShadowActivity.PermissionsRequest request = top() != null ? shadowOf(top()).getLastRequestedPermission() : null;
        if (request != null) {
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
    }

    /** The user refuses what the system's dialogs ask: the permissions, the default SMS app. */
    private void deny() {
        if (smsRoleAsked) {
            smsRoleAsked = false;
            stack.get(stack.size() - 1).pause().resume();
        }
        ShadowActivity.PermissionsRequest request = top() != null ? shadowOf(top()).getLastRequestedPermission() : null;
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The activity on top, or null when the app shows none (the phone's home screen). */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        processStart();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        int open = -1;
        for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass() == cls) open = i;
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        // As on a phone, the screen on top pauses first; the screens the one coming to the front
        // covers stop, and those it closes go, after it resumes.
        ActivityController<? extends Activity> front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        List<ActivityController<? extends Activity>> closing = new ArrayList<>();
        if (open >= 0 && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (open == stack.size() - 1 && singleTop) || (clearTop && singleTop))) {
            // The open instance comes to the front (a single task or clear-top closes what lies
            // above it) and gets the intent through onNewIntent.
            ActivityController<? extends Activity> controller = stack.remove(open);
            if (mode != ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                while (stack.size() > open) closing.add(stack.remove(stack.size() - 1));
            }
            stack.add(controller);
            System.out.println("-> " + cls.getSimpleName() + " (onNewIntent" + (intent.getAction() != null ? " " + intent.getAction() : "") + ")");
            if (front.get().isResumed()) front.pause();
            controller.newIntent(intent);
            uncover();
            cover();
            for (ActivityController<? extends Activity> closed : closing) closed.close();
            return;
        }
        if (open >= 0 && clearTop) {
            // Clear-top without single-top: the open instance and what lies above it close, a new one opens.
            while (stack.size() > open) closing.add(stack.remove(stack.size() - 1));
        }
        System.out.println("-> " + cls.getSimpleName() + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
        if (front != null && front.get().isResumed()) front.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (controller.get().isFinishing()) {
            // As on a phone, an activity that finishes in onCreate is destroyed without showing;
            // what it started opens over the paused screen, or follow resumes that screen.
            controller.destroy();
        } else {
            stack.add(controller.start().postCreate(null).resume().visible());
        }
        cover();
        for (ActivityController<? extends Activity> closed : closing) closed.close();
    }

    /** The remote tester app's receiver of the app's NOTIFY_* broadcasts, registered as the phone starts. */
    private BroadcastReceiver tester;

    /**
     * Another app's intent (sendto:, share:), started as startActivity does: the phone resolves it
     * through the apps' intent filters (CATEGORY_DEFAULT) and the user picks this app among them.
     */
    private void fromOtherApp(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> offered = new ArrayList<>();
        ComponentName picked = null;
        for (ResolveInfo match : app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            offered.add(match.activityInfo.packageName);
            if (picked == null && match.activityInfo.packageName.equals(app.getPackageName())) {
                picked = new ComponentName(app.getPackageName(), match.activityInfo.name);
            }
        }
        System.out.println("-> the phone offers " + offered + " for " + intent);
        if (picked == null) return;
        launch(new Intent(intent).setComponent(picked).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The remote tester app's receiver prints each NOTIFY_* broadcast of the app as "tester <- action extra=value...". */
    private void testerListens() {
        Application app = RuntimeEnvironment.getApplication();
        if (tester == null) {
            tester = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    StringBuilder line = new StringBuilder("tester <- " + intent.getAction());
                    if (intent.getExtras() != null) {
                        for (String key : intent.getExtras().keySet()) line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                    }
                    System.out.println(line);
                }
            };
            IntentFilter notify = new IntentFilter();
            for (String action : new String[] {"SEND_SMS_STATUS", "SEND_MMS_STATUS", "RECV_SMS", "RECV_MMS", "CALL_STATE",
                    "CALL_FAILED", "CALL_TERMINATED", "TERMINATE_CALL_FAILED", "HO_STATUS", "SIP_REG_STATUS"}) {
                notify.addAction("com.ixvolia.ello.NOTIFY_" + action);
            }
            app.registerReceiver(tester, notify, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * The remote tester app sends a command, action[,extra=value...] (an extra named ...Array is a
     * list, its values split by |), to the app's package.
     */
    private void testerCommand(String[] command) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(command[0]).setPackage(app.getPackageName());
        for (int i = 1; i < command.length; i++) {
            String name = command[i].substring(0, command[i].indexOf('='));
            String value = command[i].substring(command[i].indexOf('=') + 1);
            if (name.endsWith("Array")) {
                intent.putStringArrayListExtra(name, new ArrayList<>(java.util.Arrays.asList(value.split("\\|"))));
            } else {
                intent.putExtra(name, value);
            }
        }
        System.out.println("tester -> " + String.join(",", command));
        app.sendBroadcast(intent);
    }

    /**
     * The screens under the top one, as on a phone: each stops once an opaque screen lies over
     * it, and stays paused (it shows) under translucent or floating ones.
     */
    private void cover() {
        boolean shows = true;
        for (int i = stack.size() - 2; i >= 0; i--) {
            shows &= seeThrough(stack.get(i + 1).get());
            if (!shows && !stopped(stack.get(i).get())) stack.get(i).stop();
        }
    }

    /**
     * The screen on top when it is not resumed (the one over it finished), as on a phone:
     * restarted (onRestart, onStart) if it was stopped, then resumed; a stopped screen that shows
     * under a translucent or floating top restarts too.
     */
    private void uncover() {
        if (stack.isEmpty() || top().isResumed()) return;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (stopped(controller.get())) controller.restart();
            if (i == stack.size() - 1) controller.resume();
            if (!seeThrough(controller.get())) break;
        }
    }

    private static boolean stopped(Activity activity) {
        return ReflectionHelpers.getField(activity, "mStopped");
    }

    /** A translucent or floating (dialog) window lets the screen under it show. */
    private static boolean seeThrough(Activity activity) {
        android.content.res.TypedArray style = activity.obtainStyledAttributes(
                new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        try {
            return style.getBoolean(0, false) || style.getBoolean(1, false);
        } finally {
            style.recycle();
        }
    }

    /**
     * Lets the main looper and background work run, following the activities that are started,
     * then what that set going run to its end (see idle).
     */
    private void settle(Duration time) throws Exception {
        long end = System.currentTimeMillis() + time.toMillis();
        do {
            // The phone opens what the app started before the looper's clock moves on.
            follow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            follow();
        } while (System.currentTimeMillis() < end);
        mainRan = true;
        idle();
    }

    /**
     * Moves the phone's clocks forward: SystemClock (elapsed and uptime, the main looper's clock)
     * and the wall clock (the one the phone's alarms are due by and the app reads, see
     * phoneClock), a second at a time (a move of more than a day straight to the next time one
     * of the app's timers falls due, see untilNextTimer, and its last minute a second at a time),
     * firing what falls due one alarm at a
     * time: what each sets going runs until the app is idle (see idle) before the next fires
     * and the clocks go on. They go on when the app's process dies.
     */
    private void advance(Duration time) throws Exception {
        boolean day = time.toMillis() <= 86400000;
        for (long left = time.toMillis(), step; left > 0; left -= step) {
            step = day || left <= 60000 || SystemClock.elapsedRealtime() < phonePace ? Math.min(left, 1000)
                    : Math.min(left - 60000, untilNextTimer());
            wallClockAhead += step;
            System.setProperty(CLOCK_AHEAD, Long.toString(wallClockAhead));
            try {
                Message head = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
                mainRan = head != null && head.getWhen() <= SystemClock.uptimeMillis() + step;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                do {
                    follow();
                    idle();
                } while (untilNextAlarm() <= 0);
            } catch (Exit e) {
                // The app's process dies; the phone's clocks go on to the move's end.
                System.out.println("!! the app called System.exit(" + e.status + ")");
                kill();
            }
        }
    }

    /**
     * Until when (by elapsed time) a long move goes a second at a time: a minute after an alarm
     * that had not fired for two hours (a daily one, such as a re-pull), as what it sets going may
     * count the app's frequent timers (the RSSI polls before a rove-in) that a long move would
     * otherwise take once an hour.
     */
    private long phonePace;

    /** When each of the app's alarms (by its intent's action) last fired, by elapsed time. */
    private final Map<String, Long> lastFired = new HashMap<>();

    /** When each of the app's timers (an alarm's intent, a message's handler and kind) last fell due, by elapsed time. */
    private final Map<String, Long> lastDue = new HashMap<>();

    /**
     * How long until the next of the app's timers (an alarm, a message of a looper: the main
     * one, the app's threads') falls due, a second at least; one that fell due less than an hour
     * ago counts as due an hour after that (a keep-alive due every 15 s falls due once an hour).
     */
    private long untilNextTimer() {
        Map<String, Long> due = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME
                    || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            due.merge(alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent().getAction()
                    : String.valueOf(alarm.getTag()), alarm.getTriggerAtMs() - (elapsed ? SystemClock.elapsedRealtime()
                    : System.currentTimeMillis() + wallClockAhead), Math::min);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            MessageQueue queue = looper.getQueue();
            synchronized (queue) {
                for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                    due.merge(m.getTarget() + "/" + m.what + "/" + m.getCallback(), m.getWhen() - SystemClock.uptimeMillis(), Math::min);
                }
            }
        }
        long now = SystemClock.elapsedRealtime(), next = Long.MAX_VALUE;
        for (Map.Entry<String, Long> timer : due.entrySet()) {
            Long last = lastDue.get(timer.getKey());
            next = Math.min(next, last == null ? timer.getValue() : Math.max(timer.getValue(), last + 3600000 - now));
        }
        next = Math.max(1000, next);
        for (Map.Entry<String, Long> timer : due.entrySet()) {
            if (timer.getValue() <= next) lastDue.put(timer.getKey(), now + next);
        }
        return next;
    }

    /** The messages the loopers but the main one have dispatched (a Looper observer counts them), at the last look. */
    private static final AtomicLong dispatched = new AtomicLong();
    private long dispatchedSeen;

    /** Whether the main looper ran what a step or a move's second set going, before idle. */
    private boolean mainRan;

    /** The CPU time each thread started since the run's own had used at the last look, by thread id. */
    private Map<Long, Long> cpu = new HashMap<>();

    /**
     * Gives what a step set going the time it takes, as a phone's clock does not outrun the app's
     * threads: with the clocks held, the main looper runs what is due and the phone what it
     * follows until for 50 ms nothing is left to run (see due, running and unread) and no thread
     * started since the run's own (the app's, the stand-ins' answering it) has used the CPU, for
     * at most 10 s.
     */
    private void idle() throws Exception {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long end = System.currentTimeMillis() + 10000;
        holdAlarms = true;
        try {
            // Since when nothing has run; -1 at the first look.
            for (long quiet = -1, now; (now = System.currentTimeMillis()) < end; Thread.sleep(2)) {
                shadowOf(Looper.getMainLooper()).idle();
                follow();
                // What ran since the last look: the main looper, a message of another looper, or
                // another thread (a looper's own wakes as the clock moves and counts by its messages).
                boolean ran = mainRan || dispatched.get() != dispatchedSeen;
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                mainRan = false;
                dispatchedSeen = dispatched.get();
                Set<Long> loopers = new HashSet<>();
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    loopers.add(looper.getThread().getId());
                    busy |= due(looper);
                }
                Map<Long, Long> used = new HashMap<>();
                for (long id : threads.getAllThreadIds()) {
                    long time = threads.getThreadCpuTime(id);
                    if (id <= Thread.currentThread().getId() || time < 0) continue;
                    used.put(id, time);
                    busy |= time - cpu.getOrDefault(id, 0L) > 200000;
                    ran |= !loopers.contains(id) && time > cpu.getOrDefault(id, 0L);
                }
                cpu = used;
                // A step that set nothing going goes on at once: no thread ran since the last look
                // to wake another or to send what a socket could hold.
                if (quiet < 0 && !busy && !ran) break;
                if (busy || running(threads)) {
                    quiet = now;
                } else if (quiet < 0 || now - quiet >= 50) {
                    if (!unread()) break;
                    quiet = now;
                }
            }
        } finally {
            holdAlarms = false;
        }
    }

    /** Whether a message is due on the looper. */
    private static boolean due(Looper looper) {
        MessageQueue queue = looper.getQueue();
        synchronized (queue) {
            Message next = ReflectionHelpers.getField(queue, "mMessages");
            return next != null && next.getTarget() != null && next.getWhen() <= SystemClock.uptimeMillis();
        }
    }

    /**
     * Whether a thread started since the run's own runs (on the CPU or waiting for it, not
     * waiting for data, a connection or its process) or waits for a lock.
     */
    private static boolean running(ThreadMXBean threads) {
        for (ThreadInfo thread : threads.dumpAllThreads(false, false, 1)) {
            if (thread == null || thread.getThreadId() <= Thread.currentThread().getId()) continue;
            StackTraceElement[] top = thread.getStackTrace();
            if (thread.getThreadState() == Thread.State.BLOCKED || thread.getThreadState() == Thread.State.RUNNABLE
                    && top.length > 0 && !(top[0].isNativeMethod()
                    && top[0].getMethodName().matches("(?i).*(poll|wait|accept|read|receive).*"))) return true;
        }
        return false;
    }

    /**
     * Whether a request or an answer between the app and a stand-in waits unread in a socket of
     * this machine (a connection not yet accepted among them), by Linux's /proc/net tables.
     */
    private boolean unread() throws IOException {
        for (String table : new String[] {"tcp", "tcp6", "udp", "udp6"}) {
            File file = new File("/proc/net/" + table);
            if (!file.exists()) continue;
            for (String line : Files.readAllLines(file.toPath())) {
                // sl local_address rem_address st tx_queue:rx_queue ..., addresses and queues in hex
                String[] field = line.trim().split("\\s+");
                if (field.length < 5 || !field[4].matches("[0-9A-Fa-f]+:[0-9A-Fa-f]+")) continue;
                int local = Integer.parseInt(field[1].substring(field[1].indexOf(':') + 1), 16);
                int remote = Integer.parseInt(field[2].substring(field[2].indexOf(':') + 1), 16);
                if (Long.parseLong(field[4].substring(field[4].indexOf(':') + 1), 16) > 0
                        && (standInPorts.contains(local) || standInPorts.contains(remote))) return true;
            }
        }
        return false;
    }

    /** The phone holds the alarms that fall due while the app runs what the last one set going. */
    private boolean holdAlarms;

    /**
     * Tells the app's network callbacks what the phone's networks can do: the cellular data
     * network while airplane mode is off, the Wi-Fi network while it is connected (callbacks that no longer match
     * lose it).
     */
    private void announceNetworks() {
        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        connectivity.setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE),
                capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, !airplane));
        connectivity.setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI),
                capabilities(NetworkCapabilities.TRANSPORT_WIFI, wifiOn));
    }

    private static NetworkCapabilities capabilities(int transport, boolean connected) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        if (connected) {
            for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                    NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED}) {
                shadowOf(capabilities).addCapability(capability);
            }
        }
        return capabilities;
    }

    /**
     * Does what the phone's system does for the app between two looper turns: runs the services
     * it started or stopped, fires its alarms that came due, and opens or closes its activities.
     */
    private void follow() throws Exception {
        services();
        alarms();
        messages();
        boolean newCallback = false;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            newCallback |= firstSeen(callback);
        }
        if (newCallback) announceNetworks();
        // As on a phone, a finished screen pauses, what the app started opens, the screen then on
        // top comes back (see uncover), and the finished ones stop and go.
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            if (controller.get().isResumed()) controller.pause();
            finished.add(controller);
        }
        // In the order the app started them (the shadow hands out the last started first).
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) started.add(0, next);
        for (Intent intent : started) open(intent);
        uncover();
        for (ActivityController<? extends Activity> controller : finished) controller.close();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Set<Integer> shown = new HashSet<>();
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            shown.add(posted.getId());
            if (notification.fullScreenIntent != null && firstSeen(notification)
                    && (!showing.contains(posted.getId()) || (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0)) {
                // The phone launches a notification's full-screen intent (an incoming call's screen)
                // when it is posted, and on an update only when the update alerts.
                System.out.println("-> full-screen intent of a notification");
                notification.fullScreenIntent.send();
            }
        }
        showing = shown;
        notices(notifications.getActiveNotifications());
        wakeScreen();
    }

    /**
     * An activity the app starts: its own screens open in the run; a call goes through the
     * dialer; the phone's other apps answer as their user would: the gallery with a picture, the
     * camera with a photo taken; the mail app and the rest are only named.
     */
    private void open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction())) {
            smsRoleAsked = true;
            return;
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            // The user picks the first app the chooser offers.
            open(intent.getParcelableExtra(Intent.EXTRA_INTENT));
            return;
        }
        if (Intent.ACTION_CALL.equals(intent.getAction()) && intent.getData() != null) {
            dial(intent.getData().getSchemeSpecificPart(), intent.getStringExtra("com.android.phone.extra.GATEWAY_URI"));
            return;
        }
        ComponentName target = intent.getComponent();
        if (target == null) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved != null) target = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        if (target != null && target.getPackageName().equals(app.getPackageName())) {
            launch(new Intent(intent).setComponent(target));
            return;
        }
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            System.out.println("-> the phone's home screen");
            return;
        }
        StringBuilder what = new StringBuilder("-> " + (target != null ? target.flattenToShortString()
                : intent.getPackage() != null ? intent.getPackage() : "no app") + " (" + intent.getAction());
        if (intent.getData() != null) what.append(' ').append(intent.getData());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                what.append(", ").append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(value instanceof String[] ? String.join(" ", (String[]) value) : String.valueOf(value));
            }
        }
        System.out.println(what.append(')'));
        boolean pick = (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || Intent.ACTION_PICK.equals(intent.getAction()))
                && intent.getType() != null && intent.getType().startsWith("image/");
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (pick) {
            reply(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(new File(
                    new File(System.getProperty("app.screens", "target/screens")).getAbsoluteFile().getParentFile(),
                    "gallery/picture.png")))));
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && output != null) {
            // The camera writes the photo where the app asks: a file, or the app's content URI.
            File photo = picture("file".equals(output.getScheme()) ? new File(output.getPath()) : File.createTempFile("photo", ".png"));
            if (!"file".equals(output.getScheme())) {
                try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
                    Files.copy(photo.toPath(), out);
                }
            }
            reply(intent, Activity.RESULT_OK, null);
        }
    }

    /** A small PNG, as the gallery holds or the camera takes it. */
    private static File picture(File file) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Hands another app's result to the activity of the app that asked for it. */
    private void reply(Intent request, int result, Intent data) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                shadowOf(stack.get(i).get()).receiveResult(request, result, data);
                return;
            } catch (RuntimeException notThisOne) {
                // It was not this activity's request.
            }
        }
        System.out.println("!! no screen of the app waits for this answer");
    }

    /**
     * The phone's dialer places a call: the ordered NEW_OUTGOING_CALL broadcast goes to every app
     * that watches outgoing calls; when the number is left in its result, the cellular call is
     * placed, to the gateway's number when the app names one (GATEWAY_URI), and the phone is
     * off-hook until hangup ends it.
     */
    private void dial(String number, String gateway) {
        Application app = RuntimeEnvironment.getApplication();
        String[] result = new String[1];
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        };
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, last, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        if (result[0] == null) {
            System.out.println("-> dialer: " + number + " (no cellular call: the app took it)");
            return;
        }
        System.out.println("-> dialer: cellular call to " + (gateway != null
                ? Uri.parse(gateway).getSchemeSpecificPart() + " (for " + result[0] + ")" : result[0]));
        cellularCall = gateway != null ? Uri.parse(gateway).getSchemeSpecificPart() : result[0];
        cellularCallStart = System.currentTimeMillis() + wallClockAhead;
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, result[0]);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
    }

    /** The phone's cellular call ends: the phone is idle again. */
    private void hangup() {
        Application app = RuntimeEnvironment.getApplication();
        if (cellularCall != null) {
            // The dialer writes the call's row into the call log as it ends, before the phone turns idle.
            long now = System.currentTimeMillis() + wallClockAhead;
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, cellularCall);
            row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            row.put(CallLog.Calls.DATE, cellularCallStart);
            row.put(CallLog.Calls.DURATION, (now - cellularCallStart) / 1000);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
            cellularCall = null;
        }
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    }

    /** A Bluetooth headset pairs (on) or goes away (off), with the broadcasts of the headset profile. */
    private void bluetoothHeadset(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        if (on) {
            shadowOf(headsetProfile).addConnectedDevice(device);
        } else {
            shadowOf(headsetProfile).removeDevice(device);
        }
        int state = on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, state);
        app.sendStickyBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, on ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** What the run last printed of each notification showing (title / text (number)), by id, the first posted first. */
    private final Map<Integer, String> notices = new LinkedHashMap<>();

    /** The status bar: prints each notification the app posted, changed or removed since the last turn, with its title and text. */
    private void notices(android.service.notification.StatusBarNotification[] active) {
        Map<Integer, String> now = new LinkedHashMap<>();
        for (android.service.notification.StatusBarNotification posted : active) {
            Notification notification = posted.getNotification();
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.put(posted.getId(), notification.extras.getCharSequence(Notification.EXTRA_TITLE) + (text != null ? " / " + text : "")
                    + (notification.number > 0 ? " (" + notification.number + ")" : ""));
        }
        for (Integer id : new ArrayList<>(notices.keySet())) {
            if (!now.containsKey(id)) System.out.println("notification: removed " + notices.remove(id));
        }
        for (Map.Entry<Integer, String> shown : now.entrySet()) {
            String before = notices.put(shown.getKey(), shown.getValue());
            if (!shown.getValue().equals(before)) System.out.println("notification: " + (before == null ? "posted " : "changed ") + shown.getValue());
        }
    }

    /**
     * The user taps the n-th notification showing, counted from the top of the status bar (the
     * latest posted first): the phone sends its content intent (the run follows the screen it
     * opens) and removes it when it cancels itself on a tap.
     */
    private void tapNotification(int n) throws Exception {
        List<Integer> ids = new ArrayList<>(notices.keySet());
        java.util.Collections.reverse(ids);
        if (n < 1 || n > ids.size()) throw new IllegalArgumentException("no notification " + n + " showing");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(ids.get(n - 1));
        System.out.println("-> notification tapped: " + notices.get(ids.get(n - 1)));
        if (notification.contentIntent != null) notification.contentIntent.send();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(ids.get(n - 1));
    }

    /** The phone's screen is on. */
    private boolean screenOn = true;
    /** When (by uptime) a window that turns the screen on lit it, else -1. */
    private long litAt = -1;

    /** The screen goes on or off (the power key), with the broadcast a phone sends. */
    private void screen(boolean on) {
        litAt = -1;
        if (on == screenOn) return;
        screenOn = on;
        shadowOf(org.robolectric.shadows.ShadowDisplay.getDefaultDisplay()).setState(on ? android.view.Display.STATE_ON : android.view.Display.STATE_OFF);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).turnScreenOn(on);
    }

    /**
     * As on a phone, a screen of the app whose window turns the screen on
     * (FLAG_TURN_SCREEN_ON) lights it when it first shows while the screen is off; the screen
     * so lit goes off again once the screen-off timeout (the setting, 10 s at least) has passed.
     */
    private void wakeScreen() {
        boolean first = top() != null && firstSeen(top());
        if (first && !screenOn && (top().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0) {
            System.out.println("-> the screen goes on (" + top().getClass().getSimpleName() + " turns it on)");
            screen(true);
            litAt = SystemClock.uptimeMillis();
        } else if (litAt >= 0 && SystemClock.uptimeMillis() - litAt >= Math.max(10000,
                Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000))) {
            System.out.println("-> the screen goes off (its timeout)");
            screen(false);
        }
    }

    /**
     * The charger is plugged in (on) or out: the sticky battery state (charging on AC, or
     * discharging) and, for a plug of the user's, ACTION_POWER_CONNECTED or _DISCONNECTED; a plug
     * that changes nothing sends nothing.
     */
    private static void charger(boolean on, boolean plug) {
        Application app = RuntimeEnvironment.getApplication();
        if (plug && app.getSystemService(android.os.BatteryManager.class).isCharging() == on) return;
        shadowOf(app.getSystemService(android.os.BatteryManager.class)).setIsCharging(on);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PRESENT, true)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, on ? android.os.BatteryManager.BATTERY_STATUS_CHARGING
                        : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, on ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        if (plug) app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
    }

    /** A second SIM goes in (slot 1, subscription 2) and is ready. */
    private void secondSim() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setPhoneCount(2);
        phone.setActiveModemCount(2);
        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        phone.setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY")
                .putExtra("slot", 1).putExtra("subscription", 2));
    }

    /**
     * The SIM is taken out (absent) or the SIM with that IMSI is put in (its operator the IMSI's
     * first digits; the number the phone knows only for its own SIM, app.sim.msisdn), and the
     * phone sends SIM_STATE_CHANGED.
     */
    private void sim(String imsi) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        boolean absent = imsi.equals("absent");
        phone.setSimState(absent ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        phone.setSubscriberId(absent ? null : imsi);
        phone.setSimOperator(absent ? "" : imsi.substring(0, 5));
        phone.setLine1Number(imsi.equals(System.getProperty("app.sim.imsi", "001010123456789"))
                ? System.getProperty("app.sim.msisdn", "5550100200") : "");
        app.sendStickyBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", absent ? "ABSENT" : "LOADED")
                .putExtra("slot", 0).putExtra("subscription", 1));
    }

    /** Airplane mode is on: the cellular network is gone (Wi-Fi as wifi: left it). */
    private boolean airplane;

    /**
     * Airplane mode goes on or off: the setting, the cellular service (powered off while it is on)
     * and network, and the broadcasts a phone sends (the connectivity one when the cellular
     * network was or becomes the active one).
     */
    private void airplane(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        airplane = on;
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
        android.telephony.ServiceState service = new android.telephony.ServiceState();
        service.setState(on ? android.telephony.ServiceState.STATE_POWER_OFF : android.telephony.ServiceState.STATE_IN_SERVICE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(service);
        wifi(false);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        if (wifiOn) return;
        NetworkInfo mobile = app.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, on));
    }

    /** The run whose phone the app's shell commands reach (see shell). */
    private static AppRun shellRun;

    /**
     * The phone's maker (-Dapp.maker=, Build.MANUFACTURER; a Huawei phone has its phone manager
     * with the protected-apps screen, and its dialer in its contacts app) and its shell: where the app's own classes call
     * Runtime.exec(command), shell takes the command.
     */
    private void maker(String maker) throws Exception {
        shellRun = this;
        if (!maker.isEmpty()) org.robolectric.shadows.ShadowBuild.setManufacturer(maker);
        if (maker.equalsIgnoreCase("Huawei")) {
            installApp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", Intent.ACTION_MAIN, null);
            // Its dialer lies in its contacts app.
            installApp("com.android.contacts", "com.android.contacts.activities.DialtactsActivity", Intent.ACTION_MAIN, null);
            ActivityInfo dialer = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                    new ComponentName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity"), 0);
            dialer.nonLocalizedLabel = "Phone";
            dialer.applicationInfo.nonLocalizedLabel = "Phone";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(dialer);
        }
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (!readsPhoneClock(loader, name) || !new String(bytes, StandardCharsets.ISO_8859_1).contains("java/lang/Runtime")) return null;
                ClassReader reader = new ClassReader(bytes);
                ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, method, desc, signature, exceptions)) {
                            @Override
                            public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean itf) {
                                if (owner.equals("java/lang/Runtime") && called.equals("exec") && calledDesc.equals("(Ljava/lang/String;)Ljava/lang/Process;")) {
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/ixvolia/ello/run/AppRun", "shell",
                                            "(Ljava/lang/Runtime;Ljava/lang/String;)Ljava/lang/Process;", false);
                                } else {
                                    super.visitMethodInsn(opcode, owner, called, calledDesc, itf);
                                }
                            }
                        };
                    }
                }, 0);
                return writer.toByteArray();
            }
        });
    }

    /**
     * The phone's shell: `am start -n <package>/<activity> [--user n]` opens that screen as the
     * activity manager does (AppRun prints it); its user does there what the app asks (in the
     * phone manager: the app is protected) and comes back, so the app's screen on top pauses,
     * stops and comes back. Other commands run on this machine.
     */
    public static Process shell(Runtime runtime, String command) throws IOException {
        String[] words = command.trim().split("\\s+");
        if (words.length < 4 || !words[0].equals("am") || !words[1].equals("start") || !words[2].equals("-n")) return runtime.exec(command);
        ComponentName component = ComponentName.unflattenFromString(words[3]);
        boolean found = component != null && RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent().setComponent(component), 0) != null;
        System.out.println("-> " + (found ? component.flattenToShortString() : "no app") + " (" + command + ")");
        if (found) {
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                if (shellRun.stack.isEmpty()) return;
                ActivityController<? extends Activity> controller = shellRun.stack.get(shellRun.stack.size() - 1);
                if (controller.get().isResumed()) controller.pause();
                if (!stopped(controller.get())) controller.stop();
                shellRun.uncover();
            });
        }
        int exit = found ? 0 : 1;
        return new Process() {
            @Override
            public java.io.OutputStream getOutputStream() {
                return java.io.OutputStream.nullOutputStream();
            }

            @Override
            public InputStream getInputStream() {
                return InputStream.nullInputStream();
            }

            @Override
            public InputStream getErrorStream() {
                return InputStream.nullInputStream();
            }

            @Override
            public int waitFor() {
                return exit;
            }

            @Override
            public int exitValue() {
                return exit;
            }

            @Override
            public void destroy() {
            }
        };
    }

    /**
     * The phone's keyboard: the field takes the focus, as the tap that opens the keyboard gives
     * it, and each key's character goes in through the field's input connection, one at a time.
     */
    private static void keys(TextView field, String text) {
        field.requestFocus();
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        for (int i = 0; i < text.length(); i++) {
            input.commitText(String.valueOf(text.charAt(i)), 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A tap as the touch screen gives it: a view that listens to touches gets the touch events
     * (down and up at its centre), which also click it; any other view is clicked.
     */
    private static void tap(View view) {
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        if (listeners == null || ReflectionHelpers.getField(listeners, "mOnTouchListener") == null) {
            // The touch goes to the view or the nearest one around it that takes clicks: a list's
            // row takes it as an item click.
            View target = view;
            while (!target.isClickable() && !(target.getParent() instanceof AdapterView)
                    && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
            } else if ((target.isClickable() ? target : view).isEnabled()) {
                // A disabled view takes no touch.
                (target.isClickable() ? target : view).performClick();
            }
            return;
        }
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // The phone hands the rest of a gesture only to a view that took its first touch.
        if (view.dispatchTouchEvent(down)) view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * A long press as the touch screen gives it: the touch goes down on the view's centre through
     * its window (so a list's row reaches its list) and stays past the long-press timeout, as the
     * main looper's clock runs, before it lifts.
     */
    private static void longTap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        if (view.getRootView().dispatchTouchEvent(down)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                    ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
            MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
            view.getRootView().dispatchTouchEvent(up);
            up.recycle();
        }
        down.recycle();
    }

    /**
     * Runs the services as the system does: the first start creates one (onCreate), each start
     * calls onStartCommand with the next start id; stopService, stopSelf() and stopSelf(the last
     * start id) destroy it (onDestroy). The starts and stops are handled in the order the app
     * asked for them.
     */
    private void services() throws Exception {
        Map.Entry<Intent, Boolean> request;
        while ((request = nextServiceRequest()) != null) {
            Intent intent = request.getKey();
            ComponentName name = intent.getComponent();
            if (name == null) continue;
            if (!request.getValue()) {
                stopService(name);
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
                    System.out.println("-> service " + cls.getSimpleName());
                    service = Robolectric.buildService(cls, intent).create();
                    services.put(name, service);
                }
                int startId = startIds.merge(name, 1, Integer::sum);
                if (service.withIntent(intent).get().onStartCommand(intent, 0, startId) == Service.START_STICKY) {
                    sticky.add(name);
                } else {
                    sticky.remove(name);
                }
            } catch (Exit e) {
                throw e;
            } catch (RuntimeException e) {
                // On a phone the app's process dies here; the run reports it and goes on.
                System.out.println("!! service " + name.getShortClassName() + " crashed: " + e);
                e.printStackTrace(System.out);
            }
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            ShadowService service = shadowOf(services.get(name).get());
            if (!service.isStoppedBySelf()) continue;
            int asked = Math.max(service.getStopSelfId(), service.getStopSelfResultId());
            if (asked <= 0 || asked == startIds.get(name)) {
                stopService(name);
            } else {
                // A stopSelf(startId) for an earlier start: the service goes on.
                ReflectionHelpers.setField(service, "selfStopped", false);
                ReflectionHelpers.setField(service, "stopSelfId", 0);
                ReflectionHelpers.setField(service, "stopSelfResultId", 0);
            }
        }
        runningServices(services.keySet());
    }

    /**
     * Has the shadow's lists of started and stopped services also note each request, so that the
     * run takes them in the app's order; the lists themselves are emptied as the requests are taken.
     */
    private void noteServiceRequests() {
        Object shadow = Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
        for (boolean start : new boolean[] {true, false}) {
            String name = start ? "startedServices" : "stoppedServices";
            List<Intent.FilterComparison> noting = java.util.Collections.synchronizedList(new ArrayList<Intent.FilterComparison>() {
                @Override
                public boolean add(Intent.FilterComparison request) {
                    synchronized (serviceRequests) {
                        serviceRequests.add(new java.util.AbstractMap.SimpleEntry<>(request.getIntent(), start));
                    }
                    return super.add(request);
                }
            });
            // What the application's onCreate asked for before the run began.
            List<Intent.FilterComparison> before = ReflectionHelpers.getField(shadow, name);
            before.forEach(noting::add);
            ReflectionHelpers.setField(shadow, name, noting);
        }
    }

    /** The app's next request to start or stop a service, or null. */
    private Map.Entry<Intent, Boolean> nextServiceRequest() {
        Map.Entry<Intent, Boolean> request;
        synchronized (serviceRequests) {
            if (serviceRequests.isEmpty()) return null;
            request = serviceRequests.remove(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        if (request.getValue()) shadowOf(app).getNextStartedService(); else shadowOf(app).getNextStoppedService();
        return request;
    }

    private void stopService(ComponentName name) {
        ServiceController<? extends Service> service = services.remove(name);
        startIds.remove(name);
        sticky.remove(name);
        if (service != null) {
            System.out.println("<- service " + service.get().getClass().getSimpleName());
            service.destroy();
        }
    }

    /** How long until the app's next alarm falls due. */
    private long untilNextAlarm() {
        long next = Long.MAX_VALUE;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME
                    || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            next = Math.min(next, alarm.getTriggerAtMs() - (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis() + wallClockAhead));
        }
        return next;
    }

    /** The system property that tells the app's classes how far the phone's wall clock is ahead. */
    private static final String CLOCK_AHEAD = "app.clock.ahead";

    /**
     * The phone's wall clock as the app reads it: System.currentTimeMillis() in the app's own
     * classes (target/classes but the stand-ins) and behind java.util's Date and Calendar
     * (new Date(), Calendar.getInstance()) is this machine's clock plus how far time:+
     * steps moved the phone's. The stand-ins and the run keep this machine's clock.
     */
    private static void phoneClock() throws Exception {
        Instrumentation instrumentation = ByteBuddyAgent.install();
        ClassFileTransformer clock = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (!readsPhoneClock(loader, name)) return null;
                ClassReader reader = new ClassReader(bytes);
                ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, method, desc, signature, exceptions)) {
                            @Override
                            public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean itf) {
                                super.visitMethodInsn(opcode, owner, called, calledDesc, itf);
                                if (owner.equals("java/lang/System") && called.equals("currentTimeMillis")) {
                                    // + Long.getLong(CLOCK_AHEAD, 0)
                                    super.visitLdcInsn(CLOCK_AHEAD);
                                    super.visitInsn(Opcodes.LCONST_0);
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "getLong", "(Ljava/lang/String;J)Ljava/lang/Long;", false);
                                    super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Long", "longValue", "()J", false);
                                    super.visitInsn(Opcodes.LADD);
                                }
                            }
                        };
                    }
                }, 0);
                return writer.toByteArray();
            }
        };
        instrumentation.addTransformer(clock, true);
        List<Class<?>> loaded = new ArrayList<>();
        for (Class<?> cls : instrumentation.getAllLoadedClasses()) {
            if (instrumentation.isModifiableClass(cls) && readsPhoneClock(cls.getClassLoader(), cls.getName().replace('.', '/'))) {
                loaded.add(cls);
            }
        }
        instrumentation.retransformClasses(loaded.toArray(new Class<?>[0]));
    }

    private static boolean readsPhoneClock(ClassLoader loader, String name) {
        if ("java/util/Date".equals(name) || "java/util/GregorianCalendar".equals(name)
                || "sun/util/locale/provider/CalendarProviderImpl".equals(name)) return true;
        if (loader == null || name == null || name.startsWith("com/ixvolia/stubs/")) return false;
        String from = String.valueOf(loader.getResource(name + ".class"));
        return from.contains("/target/classes/") && !from.contains("/target/classes/org/doubango/");
    }

    /**
     * Fires the alarms that came due: ELAPSED ones by SystemClock.elapsedRealtime(), RTC ones by
     * the phone's wall clock, the one due first first and one at a time; a repeating alarm is set
     * again for its next time. The app's threads set and cancel alarms meanwhile: under the alarm
     * list's own lock, held from the check to the fire, one still set fires and one cancelled is
     * skipped.
     */
    private void alarms() {
        if (holdAlarms) return;
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        Object scheduled = ReflectionHelpers.getField(alarms, "scheduledAlarms");
        ShadowAlarmManager.ScheduledAlarm first = null;
        long late = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME
                    || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis() + wallClockAhead;
            if (alarm.getTriggerAtMs() <= now && now - alarm.getTriggerAtMs() >= late) {
                first = alarm;
                late = now - alarm.getTriggerAtMs();
            }
        }
        synchronized (scheduled) {
            if (first != null && alarms.getScheduledAlarms().contains(first)) {
                String name = first.operation != null ? shadowOf(first.operation).getSavedIntent().getAction() : first.getTag();
                System.out.println("-> alarm " + name);
                Long last = lastFired.put(name, SystemClock.elapsedRealtime());
                if (last == null || SystemClock.elapsedRealtime() - last > 7200000) phonePace = SystemClock.elapsedRealtime() + 60000;
                alarms.fireAlarm(first);
            }
        }
    }

    private int id(String name) {
        int id = name.startsWith("android:") ? top().getResources().getIdentifier(name.substring(8), "id", "android")
                : top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** The latest dialog still showing over the screen on top; a dialog of a screen beneath stays under the top screen, as on a phone. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && (owner == top() || !(owner instanceof Activity))) return shown.get(i);
        }
        return null;
    }

    /** The popup menu showing over the screen on top (the latest one shown, anchored on that screen), else null. */
    private android.widget.PopupMenu popup() {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (popup == null || !(Boolean) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(popup, "mPopup"), "isShowing")) return null;
        Context owner = ((View) ReflectionHelpers.getField(popup, "mAnchor")).getContext();
        while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == top() ? popup : null;
    }

    /** The view with this id name on the dialog showing over the screen on top (it takes the touch), else on that screen; name#n is the n-th one (a list's rows, from 1). */
    private View find(String name) {
        int n = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 1;
        if (name.contains("#")) name = name.substring(0, name.indexOf('#'));
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        all(root, id(name), found);
        android.widget.ListView list = found.size() < n ? list(root) : null;
        if (list != null && n <= list.getCount()) {
            // A row below the screen's fold: the user scrolls the list until it shows.
            list.setSelection(n - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            n -= list.getFirstVisiblePosition();
            found.clear();
            all(list, id(name), found);
        }
        if (found.size() < n) throw new IllegalArgumentException("no view " + name + "#" + n + " on " + (dialog != null ? dialog : top()));
        return found.get(n - 1);
    }

    private static android.widget.ListView list(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static void all(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** Prints the window's visible text and saves it as a PNG. */
    private void show(String step) throws IOException {
        if (stack.isEmpty()) {
            System.out.println(String.format("== %02d-Home after '%s' (the app shows no screen)", ++screen, step));
            toasts();
            return;
        }
        Dialog dialog = dialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        String name = String.format("%02d-%s", ++screen, top().getClass().getSimpleName());
        StringBuilder text = new StringBuilder();
        collect(root, text);
        android.widget.PopupMenu popup = popup();
        for (int i = 0; popup != null && i < popup.getMenu().size(); i++) {
            android.view.MenuItem item = popup.getMenu().getItem(i);
            if (item.isVisible()) text.append("  popup: ").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append('\n');
        }
        System.out.println("== " + name + " after '" + step + "'" + (top().getTitle() != null ? " [" + top().getTitle() + "]" : ""));
        System.out.print(text);
        toasts();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("app.screens", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the toasts the app showed since the last screen, as the phone shows them over it. */
    private void toasts() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < shown.size(); toastsShown++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toastsShown)), "text"));
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
