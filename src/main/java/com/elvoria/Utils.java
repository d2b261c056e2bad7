/*
 * Holds static state that the screens read and write (balance, user id, ad unit ids), the texts
 * for the two backend error dialogs, and a helper that shows a dialog with one OK button.
 */
package com.elvoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;

import org.json.JSONArray;

import java.util.Arrays;

public class Utils {

    // no font file ships with the app: the default typeface serves
    public static Typeface font = Typeface.DEFAULT;

    /**
     * Kept as text and shown as is by MainActivity.setActionBarBalance; the task answer overwrites
     * it.
     */
    public static String balance = "0";
    public static String userId = "1";
    public static boolean isDialogCancelable = false;

    // ad unit ids of the three banners and of the full screen ad
    public static JSONArray bannerIds = new JSONArray(Arrays.asList("task-banner-1", "task-banner-2", "task-banner-3"));
    public static JSONArray fullScreenIds = new JSONArray(Arrays.asList("task-full-screen-1"));

    /**
     * The internet texts cover an answer that cannot be read and the exception texts a failed
     * connection.
     */
    public static String internetErrorTitle = "Invalid answer";
    public static String internetErrorMessage = "The server sent an answer that could not be read. Please try again.";
    public static String exceptionErrorTitle = "No connection";
    public static String exceptionErrorMessage = "The server could not be reached. Please check your connection and try again.";

    /**
     * The OK button has no listener, so it only closes the dialog and nothing is reported back to
     * the caller.
     */
    public static void showErrorDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
