package com.briratec.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.manager.SocialManager;
import com.briratec.app.services.BackgroundService;
import com.briratec.rest.User;
import com.briratec.sdk.StandInTracker;
import com.briratec.sdk.TrackerStandIn;
import com.briratec.serverstub.BackendServer;
import com.ralrolor.helpdeskstub.HelpDeskServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The host's part of the start under Robolectric, which only records what Android would do: it runs the services the
 * app starts, binds BackgroundService (and the device's billing service, answered by its stand-in) for the
 * activities, and lets the main looper run. It also starts the replacement servers of stubs/ on 127.0.0.1 (once
 * per JVM) and points the app's settings at them, puts the tracker stand-in in range, saves a PNG of a screen and
 * lists its visible texts.
 */
public final class AppHost {
    private static BackendServer backendServer;
    private static HelpDeskServer helpDeskServer;

    public final BackendServer backend;
    public final HelpDeskServer helpDesk;
    public final StandInTracker tracker;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final LazyBinder backgroundBinder = new LazyBinder(BackgroundService.class);

    public AppHost() {
        try {
            if (backendServer == null) {
                backendServer = new BackendServer();
                backendServer.start();
                helpDeskServer = new HelpDeskServer(new FileInputStream("stubs/helpdesk-seed.json"));
                helpDeskServer.start();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        backend = backendServer;
        helpDesk = helpDeskServer;
        backend.pointAppHere();
        System.setProperty("briratec.helpdesk.domain", helpDesk.getBaseUrl());
        tracker = TrackerStandIn.install(app);
        freshProcess();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackgroundService.class),
                new ComponentName(app, BackgroundService.class), backgroundBinder);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
    }

    /** Runs the main looper and every started service until nothing is left to do, waiting for background threads. */
    public void pump() {
        int quiet = 0;
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next);
                quiet = 0;
            } else {
                quiet++;
                // the app's background tasks (AsyncTask's serial executor) finish before the app counts as quiet
                FutureTask<Void> marker = new FutureTask<>(() -> null);
                AsyncTask.SERIAL_EXECUTOR.execute(marker);
                try {
                    marker.get(20, TimeUnit.SECONDS);
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException | TimeoutException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** As Android does, a service that the app stopped (stopService, stopSelf) is destroyed; the next start or bind creates a new one. */
    private void destroyStopped() {
        List<Class<?>> stopped = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            for (Class<?> cls : running.keySet()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    stopped.add(cls);
                }
            }
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : running.entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                stopped.add(entry.getKey());
            }
        }
        for (Class<?> cls : stopped) {
            ServiceController<? extends Service> controller = running.remove(cls);
            if (controller != null) {
                controller.destroy();
            }
            if (cls == backgroundBinder.cls) {
                backgroundBinder.binder = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
        } else {
            service(cls).withIntent(intent).startCommand(0, 1);
        }
    }

    /** As after a process start: the app's in-memory caches (user, files folder, friends and chat) are read again from this test's app. */
    public void freshProcess() {
        UserPersister.getInstance().loadUser(app);
        try {
            Field users = User.class.getDeclaredField("USER_MAP");
            users.setAccessible(true);
            ((LongSparseArray<?>) users.get(null)).clear();
            Field files = Class.forName("com.briratec.sdk.FileManager").getDeclaredField("instance");
            files.setAccessible(true);
            files.set(null, null);
            Field social = SocialManager.class.getDeclaredField("_instance");
            social.setAccessible(true);
            social.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher and returns the next activity of the given class that it started. */
    public <T extends Activity> T launch(Class<T> expected) {
        Robolectric.buildActivity(BriratecMainActivity.class).setup();
        pump();
        return open(expected);
    }

    /** Opens the started activity of the given class (the earliest, if it was started more than once), as Android would. */
    public <T extends Activity> T open(Class<T> cls) {
        Intent found = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                found = next;
            }
        }
        if (found == null) {
            throw new AssertionError("not started: " + cls.getName());
        }
        T activity = Robolectric.buildActivity(cls, found).setup().get();
        pump();
        return activity;
    }

    /** Signs in from the app's own sign-in screen and returns the main activity it opens. */
    public BriratecMainActivity signIn(String email, String password) {
        RegistrationSignInActivity signIn = launch(RegistrationSignInActivity.class);
        signIn.findViewById(R.id.buttonLoginEmail).performClick();
        pump();
        ((EditText) signIn.findViewById(R.id.email_field)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_field)).setText(password);
        signIn.findViewById(R.id.signin_button).performClick();
        pump();
        return open(BriratecMainActivity.class);
    }

    /** An account on the replacement server, signed in from the app; returns the main activity. */
    public BriratecMainActivity newUserSignedIn(String email) {
        backend.createAccount(email, "secret12", "Ada", "Walker");
        return signIn(email, "secret12");
    }

    /** The one running instance of a started or bound service, created on first use. */
    public <T extends Service> ServiceController<? extends Service> service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return controller;
    }

    /** Saves a PNG of the activity's window under target/screenshots and returns its visible texts. */
    public List<String> show(Activity activity, String name) {
        View root = activity.getWindow().getDecorView().getRootView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screenshots");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        System.out.println("== " + name + ": " + texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The binder handed to a bindService call: the service is created, and its own binder asked, on first use. */
    private final class LazyBinder extends Binder {
        private final Class<? extends Service> cls;
        private IBinder binder;

        LazyBinder(Class<? extends Service> cls) {
            this.cls = cls;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (binder == null) {
                binder = service(cls).get().onBind(new Intent(app, cls));
            }
            return binder.queryLocalInterface(descriptor);
        }
    }
}
