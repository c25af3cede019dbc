/*
 * Helpers shared with InspectorTest start the activity, press dialog buttons and, after each step,
 * wait through settle so that assertions see finished work. The launcher test runs the same start
 * by hand and prints the page, update and dialog state.
 */
package org.apache.cordova.inspector;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, which stands in for Android here (see README):
 * the launcher's intent starts Inspector, and what the user then sees is printed.
 * With -Dcompany=NAME that name is typed into the company-name dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Waits for the app's AsyncTasks, then runs what they posted to the main thread. */
    static void settle() throws Exception {
        FutureTask<Void> done = new FutureTask<Void>(() -> null);
        // Tasks started with AsyncTask.execute() run one at a time on this executor, so this empty
        // task finishes only after all earlier ones; get() throws TimeoutException after 30
        // seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(30, TimeUnit.SECONDS);
        // The main looper is idled only after the tasks end, so what they posted (such as
        // onPostExecute) runs before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Inspector launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), Inspector.class);
        // setup() takes the activity through create, start and resume, as a real launch would.
        Inspector inspector = Robolectric.buildActivity(Inspector.class, launcher).setup().get();
        settle();
        return inspector;
    }

    static void click(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void answer(AlertDialog dialog, String text) throws Exception {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        click(dialog);
    }

    @Test
    public void launcher() throws Exception {
        Inspector inspector = launch();
        System.out.println("Page loaded: " + shadowOf((WebView) inspector.findViewById(100)).getLastLoadedUrl());
        File version = new File(Environment.getExternalStorageDirectory(), "Download/INSPECTOR2_VERSION.txt");
        System.out.println("Update check: " + (version.exists() ? "fetched " + Files.readAllLines(version.toPath()) : "no version file"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog open: " + (dialog == null ? "none" : shadowOf(dialog).getTitle()));
        String company = System.getProperty("company");
        // Types the name only when a dialog is open and -Dcompany was given.
        if (dialog != null && company != null) {
            answer(dialog, company);
            // A dialog still showing means the name was rejected, and the toast says why.
            System.out.println("Typed \"" + company + "\": " + (dialog.isShowing()
                    ? ShadowToast.getTextOfLatestToast() : "accepted, next dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        }
    }
}
