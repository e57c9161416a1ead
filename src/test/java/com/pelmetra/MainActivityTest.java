package com.pelmetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

import com.pelmetra.update.PelmetraUpdater;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** MainActivity and the updater it starts, against stubs/UpdateServer.java run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final byte[] APK = "PK new PELMETRA AI".getBytes();
    private static Process server;
    private static String serverAddress;
    private static Path releases;
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final List<Future<?>> tasks = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        releases = Files.createTempDirectory("releases");
        int port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", String.valueOf(port), releases.toString())
                .inheritIO().start();
        serverAddress = "http://127.0.0.1:" + port;
        for (long deadline = System.currentTimeMillis() + 60_000; ; Thread.sleep(100)) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline || !server.isAlive()) throw e;
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("pelmetra.update.server", serverAddress);
        // The automatic check runs once per process; each test starts as a new process would.
        Field started =
                PelmetraUpdater.class.getDeclaredField("automaticCheckStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
        // AsyncTasks run on this pool, so that settle() can wait for all of them.
        tasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(command -> tasks.add(pool.submit(command)));
        release("com.pelmetra", 2);
    }

    @Test
    public void failedAutomaticCheckIsSilentAndMenuCheckReportsIt() throws Exception {
        System.setProperty("pelmetra.update.server", "http://127.0.0.1:" + freePort());
        Activity activity = start();
        assertNull(ShadowDialog.getLatestDialog());

        MenuItem item = shadowOf(activity).getOptionsMenu().getItem(0);
        assertEquals("Provjeri ažuriranje", item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        settle();
        assertDialog("Provjera nije uspjela", "Nije moguće provjeriti ažuriranje. "
                + "Provjerite internet vezu i pokušajte ponovo.");
    }

    @Test
    public void automaticCheckOffersNewerVersionOncePerProcess() throws Exception {
        start();
        assertDialog("PELMETRA AI ažuriranje", "Dostupna je nova verzija v2.0.\n\nNovo:\nbrže");
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void manualCheckReportsCurrentVersionAndForeignPackage() throws Exception {
        release("com.pelmetra", 1);
        Activity activity = start();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(activity).clickMenuItem(1);
        settle();
        assertDialog("PELMETRA AI", "Aplikacija je ažurirana na najnoviju verziju.");

        release("com.other.app", 2);
        shadowOf(activity).clickMenuItem(1);
        settle();
        assertDialog("Provjera nije uspjela", "Nije moguće provjeriti ažuriranje. "
                + "Provjerite internet vezu i pokušajte ponovo.");
    }

    @Test
    public void downloadIsVerifiedAndHandedToInstaller() throws Exception {
        Activity activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads, "PelmetraAI-update.apk").toPath()));
        assertFalse(new File(downloads, "PelmetraAI-update.apk.part").exists());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://com.pelmetra.provider/downloads/PelmetraAI-update.apk"),
                intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void apkChangedAfterCheckFailsHashCheck() throws Exception {
        Activity activity = start();
        Files.write(releases.resolve("app.apk"), "PK tampered".getBytes());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertDialog("Ažuriranje nije uspjelo", "Sigurnosna provjera preuzetog APK-a nije prošla.");
        File[] kept = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(0, kept == null ? 0 : kept.length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void release(String packageName, int versionCode) throws Exception {
        Files.write(releases.resolve("app.apk"), APK);
        Files.writeString(releases.resolve("release.properties"), "package=" + packageName
                + "\nversion_code=" + versionCode + "\nversion_name=" + versionCode + ".0"
                + "\napk=app.apk\nrelease_notes=Novo:\\nbrže\nmandatory=false\n");
    }

    private static Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the AsyncTasks started so far, and those they start, to their end on the main thread. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
