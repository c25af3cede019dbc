/*
 * Drives the Inspector activity under Robolectric against StubServer, which is started once for
 * the class on a free port. The app reaches the server through the http.proxyHost and
 * http.proxyPort system properties, set before each test. Tests share the temp folder the server
 * reads, the app's SharedPreferences and the Download folder. Each step goes through Start, which
 * waits for background work before the assertions run.
 */
package org.apache.cordova.inspector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InspectorTest {
    private static File served;
    private static int port;

    @BeforeClass
    public static void startStubServer() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        // Known companies are the lines "Acme Bouw" and "Demo"; an empty name matches neither
        // line, so the server answers "false" for it.
        Files.write(new File(served, "companies.txt").toPath(), "Acme Bouw\nDemo\n".getBytes("UTF-8"));
        port = freePort();
        // main returns once the server is started, so the class setup does not block.
        StubServer.main(new String[] {String.valueOf(port), served.getPath()});
    }

    @Before
    public void pointAppAtStubServer() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Removing the update files makes the update server answer 404, unless a test writes them
        // again.
        new File(served, "INSPECTOR2_VERSION").delete();
        new File(served, "inspector2.apk").delete();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return so that the port
        // can be reused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("org.apache.cordova.inspector", Context.MODE_PRIVATE);
    }

    private static void loggedIn() {
        // Marks the app as started before and logged in, so that a launch shows no company dialog
        // (the first test checks this).
        prefs().edit().putInt("timesStarted", 1).putBoolean("credentialsSaved", true).commit();
    }

    private static File download(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    private static File downloadedApk() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "inspector2.apk");
    }

    private static List<String> savedCredentials() {
        // Relies on the static path that DataBaseHelper recorded when the app built it during
        // launch.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.getDatabaseFullName(""), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT company, username, password, language FROM credentials", null);
        List<String> values = new ArrayList<String>();
        while (rows.moveToNext()) {
            // Flattens each row into four values, so a single saved row gives a list of four.
            for (int i = 0; i < 4; i++) values.add(rows.getString(i));
        }
        rows.close();
        db.close();
        return values;
    }

    @Test
    public void startLoadsPageCountsAndAsksCompanyUntilCredentialsSaved() throws Exception {
        Inspector first = Start.launch();
        // View id 100 is the page's WebView; the app loads its bundled index page.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) first.findViewById(100)).getLastLoadedUrl());
        assertEquals(1, prefs().getInt("timesStarted", 0));
        AlertDialog company = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bedrijfsnaam - Nom d'entreprise", shadowOf(company).getTitle().toString());

        prefs().edit().putBoolean("credentialsSaved", true).commit();
        Start.launch();
        assertEquals(2, prefs().getInt("timesStarted", 0));
        // With credentials saved, the second launch opens no new dialog, so the latest dialog is
        // still the first one.
        assertSame(company, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginWizardChecksCompanyThenSavesCredentialsAndRelaunches() throws Exception {
        Inspector inspector = Start.launch();
        AlertDialog company = ShadowAlertDialog.getLatestAlertDialog();
        // A server that is slow to answer leaves the screen free; then it fails, as an unknown name
        final ServerSocket slow = new ServerSocket(0);
        final CountDownLatch clicked = new CountDownLatch(1), answered = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket request = slow.accept()) {
                clicked.await(5, TimeUnit.SECONDS);
                answered.countDown();
                slow.close();
            } catch (Exception e) {
            }
        }).start();
        System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
        ((EditText) shadowOf(company).getView()).setText("Acme Bouw");
        company.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click has already returned while the server still holds the request, which shows
        // that the check does not run on the main thread.
        assertEquals(1, answered.getCount());
        clicked.countDown();
        Start.settle();
        System.setProperty("http.proxyPort", String.valueOf(port));
        // The empty name gives the second toast; the first came from the failed slow request, and
        // the dialog stays open after both.
        Start.answer(company, "");
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("De bedrijfsnaam werd niet gevonden"));
        assertTrue(company.isShowing());

        Start.answer(company, "Acme Bouw");
        assertFalse(company.isShowing());
        Start.answer(ShadowAlertDialog.getLatestAlertDialog(), "jan");
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        // The password dialog masks its input.
        assertTrue(((EditText) shadowOf(password).getView()).getTransformationMethod() instanceof PasswordTransformationMethod);
        Start.answer(password, "geheim");
        AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) shadowOf(language).getView()).setSelection(1);
        Start.click(language);

        assertEquals(Arrays.asList("Acme Bouw", "jan", "geheim", "fr"), savedCredentials());
        assertTrue(prefs().getBoolean("credentialsSaved", false));
        Intent relaunch = shadowOf(inspector).getNextStartedActivity();
        assertEquals(Inspector.class.getName(), relaunch.getComponent().getClassName());
        // Saving relaunches Inspector with CLEAR_TOP.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        inspector.pmUserName = "piet";
        inspector.saveCredentials();
        // Still four values, so a second save replaces the row rather than adding one.
        assertEquals(Arrays.asList("Acme Bouw", "piet", "geheim", "fr"), savedCredentials());
    }

    @Test
    public void newerVersionIsDownloadedButNotOfferedWithoutTheAppsSignature() throws Exception {
        // The built resources file serves as the new apk; it does not carry the app's signature.
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        // A version file whose first line is 2, higher than the 1 that sameVersionDownloadsNothing
        // treats as current.
        Files.write(new File(served, "INSPECTOR2_VERSION").toPath(), "2\n<p>Nieuw</p>\n".getBytes("UTF-8"));
        Files.write(new File(served, "inspector2.apk").toPath(), apk);
        loggedIn();
        Start.launch();
        assertArrayEquals(apk, Files.readAllBytes(downloadedApk().toPath()));
        // The apk is stored in the app's files dir with others-read permission, is not copied to
        // Download, and no install dialog follows.
        assertTrue(Files.getPosixFilePermissions(downloadedApk().toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertFalse(download("inspector2.apk").exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        Files.write(new File(served, "INSPECTOR2_VERSION").toPath(), "1\n".getBytes("UTF-8"));
        loggedIn();
        Start.launch();
        // The version file is saved to Download as INSPECTOR2_VERSION.txt even when no apk is
        // fetched.
        assertTrue(download("INSPECTOR2_VERSION.txt").exists());
        assertFalse(downloadedApk().exists());
    }

    @Test
    public void unreachableUpdateServerEndsQuietly() throws Exception {
        // A port freed at once has nothing listening, so the update request fails.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        loggedIn();
        Start.launch();
        assertFalse(download("INSPECTOR2_VERSION.txt").exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        // Reads a private field by reflection; setAccessible lets it be read.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean press(View view, int keyCode) throws Exception {
        // Reads the key listener the app set on the view from View's private listener holder, so
        // keys can be fed straight to it without dispatch.
        Object listeners = field(View.class, "mListenerInfo", view);
        View.OnKeyListener onKey = (View.OnKeyListener) field(listeners.getClass(), "mOnKeyListener", listeners);
        return onKey.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void cameraKeyCallsThePageAndFocusKeyIsSwallowed() throws Exception {
        CordovaWebView view = Start.launch().findViewById(100);
        NativeToJsMessageQueue queue = ((CordovaBridge) field(CordovaWebView.class, "bridge", view)).getMessageQueue();
        // After setBridgeMode(0), queued scripts can be read back as text with popAndEncode.
        queue.setBridgeMode(0);
        assertTrue(press(view, KeyEvent.KEYCODE_CAMERA));
        // The camera key is consumed and queues a call to Jbase.isVehicle() for the page.
        assertTrue(queue.popAndEncode(false).endsWith(" Jbase.isVehicle();"));
        assertTrue(press(view, KeyEvent.KEYCODE_FOCUS));
        assertFalse(press(view, KeyEvent.KEYCODE_A));
        // The focus key is consumed without queuing anything, and other keys are not consumed.
        assertNull(queue.popAndEncode(false));
    }

    @Test
    public void shortcutIsAddedOnce() throws Exception {
        Start.launch();
        Start.launch();
        List<Intent> shortcuts = new ArrayList<Intent>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) shortcuts.add(broadcast);
        }
        // Two launches send only one INSTALL_SHORTCUT broadcast.
        assertEquals(1, shortcuts.size());
        assertEquals("Inspector 2", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getResourceName(R.drawable.icon), icon.resourceName);
    }

    @Test
    public void oldVersionIsRemovedAfterOk() throws Exception {
        loggedIn();
        Start.launch();
        // With no old package installed, no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PackageInfo old = new PackageInfo();
        old.packageName = "org.apache.cordova.example";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        Inspector inspector = Start.launch();
        // Once org.apache.cordova.example is installed, a dialog appears; OK records "removed" and
        // starts the system uninstall for that package.
        Start.click(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs().getBoolean("removed", false));
        Intent uninstall = shadowOf(inspector).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.apache.cordova.example", uninstall.getDataString());
    }

    @Test
    public void publicCalls() throws Exception {
        Inspector inspector = Start.launch();
        inspector.closeApp();
        Intent exit = shadowOf(inspector).getNextStartedActivity();
        assertEquals(Inspector.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // closeApp only starts a new Inspector with EXIT and CLEAR_TOP; the calling instance keeps
        // running.
        assertFalse(inspector.isFinishing());
        assertTrue(Robolectric.buildActivity(Inspector.class, exit).create().get().isFinishing());
        // The instance built from the EXIT intent finishes at once and is not counted as a start.
        assertEquals(1, prefs().getInt("timesStarted", 0));

        assertFalse(inspector.dbBacked());
        download("").mkdirs();
        // dbBacked checks for a file with the database's name in Download.
        assertTrue(download("0000000000000001.db").createNewFile());
        assertTrue(inspector.dbBacked());

        File dir = new File(inspector.getFilesDir(), "dir");
        File top = new File(dir, "top.txt");
        File nested = new File(dir, "sub/nested.txt");
        nested.getParentFile().mkdirs();
        assertTrue(top.createNewFile() && nested.createNewFile());
        // Lists files at every depth but not the folders, so "sub" is not included.
        assertEquals(new HashSet<File>(Arrays.asList(top, nested)), new HashSet<File>(Inspector.getFilesInDir(dir)));

        assertTrue(inspector.isPackageExisting(inspector.getPackageName()));
        assertFalse(inspector.isPackageExisting("org.apache.cordova.example"));
    }
}
