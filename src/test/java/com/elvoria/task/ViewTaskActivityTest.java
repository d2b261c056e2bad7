/*
 * Runs ViewTaskActivity under Robolectric against a local Python backend process shared by the
 * whole class. It checks what each kind of answer does to the screen and to the activity's result.
 * A helper sets the user id and task endpoint in the app's static state, launches the activity
 * through the package's launcher intent, and then pumps the main looper until the please-wait
 * dialog closes. The backend's answer depends on the user id. The tests use 9 for no task, 4 for
 * finished tasks with balance 310, 5 for an unreadable answer, and 1, 2 and 3 for an impression
 * and two install tasks.
 */
package com.elvoria.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvoria.APIConstant;
import com.elvoria.R;
import com.elvoria.Utils;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewTaskActivityTest {

    /**
     * The backend process and its task URL are set once in startBackend and shared by every test.
     */
    private static Process backend;
    private static String backendTask;

    // the backend stand-in, started as the README starts it
    @BeforeClass
    public static void startBackend() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed again so the
        // backend can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The backend's error output is discarded, so nothing has to read it.
        backend = new ProcessBuilder("python3", "stubs/backend/server.py", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the backend writes its first output line, so no test sends a request before
        // that line appears.
        new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
        backendTask = "http://localhost:" + port + "/task";
    }

    @AfterClass
    public static void stopBackend() {
        // Stops the backend after the last test of the class.
        backend.destroy();
    }

    // opens the app's launcher activity for the user and waits for the backend's answer
    private ViewTaskActivity open(String userId, String apiTask) throws Exception {
        // Both are static fields, set here before the activity is created, and they stay set for
        // later tests.
        Utils.userId = userId;
        APIConstant.API_TASK = apiTask;
        // Launching through the launcher intent also checks that the manifest makes
        // ViewTaskActivity the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.elvoria");
        assertEquals(ViewTaskActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its request is under way
        // on return.
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, launcher).setup().get();
        Dialog progressDialog = null;
        // The please-wait dialog is found by its txtPleaseWait view. If several shown dialogs
        // match, the last one wins, which matters in tests that open the activity twice.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.txtPleaseWait) != null) {
                progressDialog = dialog;
            }
        }
        assertNotNull(progressDialog);
        // Runs up to 500 rounds of 10 ms, about 5 seconds. Each round idles the main looper so
        // callbacks posted by the request can run, and the loop stops as soon as the dialog
        // closes.
        for (int i = 0; i < 500 && progressDialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the backend gave no answer in that time.
        assertFalse(progressDialog.isShowing());
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the activity is finishing, with the given result code and the given task extra
     * in its result intent.
     */
    private static void assertResult(Activity activity, int resultCode, String task) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        assertEquals(task, shadowOf(activity).getResultIntent().getStringExtra("task"));
    }

    @Test
    public void opensWithTitleBalanceBannersAndPleaseWait() throws Exception {
        // Set before open so the toolbar shows it; user 9 gets no task, so the balance stays 7.
        Utils.balance = "7";
        ViewTaskActivity activity = open("9", backendTask);
        assertEquals("Task", text(activity, R.id.txtName));
        assertEquals("7", text(activity, R.id.txtBalance));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        // Each banner container holds one AdView as its first child, whose unit id is the matching
        // entry of Utils.bannerIds.
        int[] banners = {R.id.adView1, R.id.adView2, R.id.adView3};
        for (int i = 0; i < banners.length; i++) {
            AdView adView = (AdView) ((LinearLayout) activity.findViewById(banners[i])).getChildAt(0);
            assertEquals(Utils.bannerIds.getString(i), adView.getAdUnitId());
        }
        assertEquals("No task for you at the moment.", text(activity, R.id.txtMessage));
    }

    @Test
    public void answerSetsTheUsersBalanceAndMessage() throws Exception {
        Utils.balance = "7";
        ViewTaskActivity activity = open("4", backendTask);
        // The answer for user 4 overwrites both the static balance and the toolbar text, so 7
        // becomes 310.
        assertEquals("310", Utils.balance);
        assertEquals("310", text(activity, R.id.txtBalance));
        assertEquals("All tasks of today are done.", text(activity, R.id.txtMessage));
    }

    @Test
    public void backendErrorsShowTheirDialogs() throws Exception {
        // Nothing listens on port 1, so the connection fails and the no-connection texts appear.
        open("4", "http://localhost:1/task");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Utils.exceptionErrorTitle, shadowOf(dialog).getTitle().toString());
        assertEquals(Utils.exceptionErrorMessage, shadowOf(dialog).getMessage().toString());

        // User 5's answer cannot be read, which brings up the other pair of texts. The latest
        // alert dialog is now this new one.
        open("5", backendTask);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Utils.internetErrorTitle, shadowOf(dialog).getTitle().toString());
        assertEquals(Utils.internetErrorMessage, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void upArrowBeforeAnyTaskCancels() throws Exception {
        ViewTaskActivity activity = open("9", backendTask);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child, found by its type because it has no id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // With no task, the result intent carries an empty task string.
        assertResult(activity, Activity.RESULT_CANCELED, "");
    }

    private static void assertOverlays(Activity activity, int visibility) {
        assertEquals(visibility, activity.findViewById(R.id.imageView1).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.imageView2).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.imageView3).getVisibility());
    }

    @Test
    public void impressionCountsDownThenFinishesOk() throws Exception {
        ViewTaskActivity activity = open("1", backendTask);
        assertOverlays(activity, View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.txtFullScreen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTimer).getVisibility());
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        assertEquals(30, progressBar.getMax());
        // After ten seconds of looper time, the 30-step timer shows 19 and the progress bar is
        // also at 19.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("00 : 00 : 19", text(activity, R.id.txtTimer));
        assertEquals(19, progressBar.getProgress());
        // Leaving during the countdown cancels, but the result still names the task.
        activity.onBackPressed();
        assertResult(activity, Activity.RESULT_CANCELED, "impression");

        activity = open("1", backendTask);
        // A fresh activity left for the full 30 seconds finishes by itself with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertResult(activity, Activity.RESULT_OK, "impression");
    }

    @Test
    public void installOnFullScreenAdFinishesOkWhenTheAdCloses() throws Exception {
        ViewTaskActivity activity = open("2", backendTask);
        assertOverlays(activity, View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTimer).getVisibility());
        // idle() runs whatever the tap posted to the main looper, after which the latest dialog is
        // the stub's full-screen ad.
        activity.findViewById(R.id.txtFullScreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertFalse(activity.isFinishing());
        // Dismissing the ad dialog fires onAdClosed through the stub's dismiss listener, and only
        // then does the activity finish with RESULT_OK.
        interstitial.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, Activity.RESULT_OK, "install");
    }

    @Test
    public void installOnBannerFinishesOkOnlyAfterATap() throws Exception {
        ViewTaskActivity activity = open("3", backendTask);
        // For this install task the overlays and the full-screen prompt are hidden, leaving only
        // the banners.
        assertOverlays(activity, View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.txtFullScreen).getVisibility());
        // Leaving without a banner tap cancels.
        activity.onBackPressed();
        assertResult(activity, Activity.RESULT_CANCELED, "install");

        activity = open("3", backendTask);
        ((LinearLayout) activity.findViewById(R.id.adView2)).getChildAt(0).performClick();
        // After the banner tap above, which in the stub fires onAdOpened and onAdLeftApplication,
        // leaving finishes with RESULT_OK.
        activity.onBackPressed();
        assertResult(activity, Activity.RESULT_OK, "install");
    }

    @Test
    public void completeShowsTheMessageOnATapOfAnOverlay() throws Exception {
        ViewTaskActivity activity = open("4", backendTask);
        assertEquals(View.GONE, activity.findViewById(R.id.txtFullScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTimer).getVisibility());
        // For finished tasks, a tap on an overlay shows the answer's message in a dialog titled
        // Complete.
        activity.findViewById(R.id.imageView3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Complete", shadowOf(dialog).getTitle().toString());
        assertEquals("All tasks of today are done.", shadowOf(dialog).getMessage().toString());
    }
}
