/*
 * Runs one server-assigned earning task on screen and reports through the activity result whether
 * the caller should count it as done. onCreate fills three banner slots and starts getTask, which
 * POSTs the user id with Volley and passes the reply to parseTaskResponse. That method updates the
 * shared balance and sets up one of three modes: a countdown for "impression", an interstitial
 * trigger for "install", or message dialogs for "complete". The fields task, isCompleteTask and
 * isClicked are written by the timer and the ad listeners and read by onBackPress, which picks
 * RESULT_OK or RESULT_CANCELED. The static flags isClickedOnBanner and isClickedOnInterstitial are
 * public, so any class can read the last state the ad callbacks left.
 */
package com.elvoria.task;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elvoria.APIConstant;
import com.elvoria.MainActivity;
import com.elvoria.R;
import com.elvoria.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewTaskActivity extends AppCompatActivity {

    private ImageView imageView1, imageView2, imageView3;
    private ProgressBar progressBar;
    private TextView txtFullScreen, txtMessage, txtTimer, txtBalance;
    private LinearLayout layoutTimer;
    /**
     * Static, so the values are shared by every instance of this activity and outlive it; they are
     * changed only by the ad listeners below.
     */
    public static boolean isClickedOnBanner = false, isClickedOnInterstitial = false;
    /**
     * Countdown length in milliseconds, set only for an impression task as impression_time times
     * 1000.
     */
    private long totalTimeInMil = 0;
    /**
     * Seconds left on the progress bar; it starts at impression_time and drops by one on each
     * timer tick.
     */
    private int progress = 0;
    /**
     * Becomes true only in the timer's onFinish, so an impression task counts as done only if the
     * countdown ran out.
     */
    private boolean isCompleteTask = false;
    /**
     * Stays empty until the server names a task; onBackPress compares it with "impression", and
     * its value is returned as the "task" extra in every result.
     */
    private String task = "";
    /**
     * Set to true when any banner or the interstitial opens; for every task except an impression,
     * this alone decides whether the result is OK.
     */
    private boolean isClicked = false;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Kept in a field so onDestroy can stop the queue created in getTask.
     */
    private RequestQueue queue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_task);


        // Each banner goes into its own container; showBanner1, 2 and 3 use bannerIds at index 0,
        // 1 and 2.
        imageView1 = findViewById(R.id.imageView1);
        LinearLayout adView1 = findViewById(R.id.adView1);
        showBanner1(adView1);

        imageView2 = findViewById(R.id.imageView2);
        LinearLayout adView2 = findViewById(R.id.adView2);
        showBanner2(adView2);

        imageView3 = findViewById(R.id.imageView3);
        LinearLayout adView3 = findViewById(R.id.adView3);
        showBanner3(adView3);

        layoutTimer = findViewById(R.id.layoutTimer);

        progressBar = findViewById(R.id.progressBar);

        txtFullScreen = findViewById(R.id.txtFullScreen);
        txtFullScreen.setTypeface(Utils.font, Typeface.BOLD);

        txtMessage = findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);

        txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setTypeface(Utils.font, Typeface.NORMAL);

        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);

        // Shows the cached balance until the server reply replaces it in parseTaskResponse.
        txtBalance.setText(Utils.balance);

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(R.string.task);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // A tap on the toolbar and a tap on its navigation icon both go through onBackPress, so
        // leaving this way always sets a result.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // get task
        getTask(APIConstant.API_TASK);

    }

    /**
     * Cancelling the timer means onFinish can no longer call setResult and finish after the
     * activity is destroyed; stopping the queue stops it from dispatching further requests.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    /**
     * Counts down from totalTimeInMil in one-second steps; parseTaskResponse must set
     * totalTimeInMil and progress before calling this. Example: impression_time "90" gives 90000
     * ms, a progress maximum of 90, and a first label near "00 : 01 : 30".
     */
    private void startTimer() {

        countDownTimer = new CountDownTimer(totalTimeInMil, 1000) {

            public void onTick(long millisUntilFinished) {

                // Splits the remaining milliseconds into clock fields; for 89000 ms this gives 89
                // % 60 = 29 seconds, 89000 / 60000 = 1 minute and 0 hours. The modulo 24 wraps the
                // hours, so the label has no day part.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);

                txtTimer.setText(String.format("%02d", hours) + " : " + String.format("%02d", minutes) + " : " + String.format("%02d", seconds));

                // One decrement per tick, so the bar empties at about the same rate as the clock.
                progress--;
                progressBar.setProgress(progress);

                // set flag
                isCompleteTask = false;

            }

            // When the countdown ends, the activity returns RESULT_OK with the task name by
            // itself, without waiting for the user to press back.
            public void onFinish() {

                // set flag
                isCompleteTask = true;

                // finish activity
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_OK, i);
                finish();
            }
        }.start();
    }

    /**
     * Any exception in this method, such as a missing "message", a missing "clickOn" or a
     * non-numeric impression_time, is caught at the end and shown as the internet error dialog.
     */
    private void parseTaskResponse(String jsonResp) {

        try {

            // Declared final so the "complete" click listeners can read the message from it later.
            final JSONObject jsonObject = new JSONObject(jsonResp);

            // update balance
            Utils.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Utils.balance;
            // Runs after Utils.balance is assigned, so MainActivity is told only after the new
            // value is in place.
            MainActivity.setActionBarBalance(ViewTaskActivity.this);
            txtBalance.setText(Utils.balance);

            txtMessage.setText(jsonObject.getString("message"));

            // If the reply has no "task" key, only the balance and the message change; task stays
            // empty, so pressing back returns OK only if an ad was opened.
            if (jsonObject.has("task")) {

                if (jsonObject.getString("task").equals("impression")) {

                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    task = "impression";

                    txtFullScreen.setVisibility(View.GONE);

                    layoutTimer.setVisibility(View.VISIBLE);
                    // impression_time is read as a string and parsed twice: once as milliseconds
                    // for the timer and once as seconds for the progress bar maximum.
                    totalTimeInMil = Long.parseLong(jsonObject.getString("impression_time")) * 1000;
                    progress = Integer.parseInt(jsonObject.getString("impression_time"));
                    progressBar.setMax(progress);
                    startTimer();

                } else if (jsonObject.getString("task").equals("install")) {

                    // An install task shows no timer; its result depends only on isClicked, which
                    // an opened ad sets.
                    task = "install";

                    layoutTimer.setVisibility(View.GONE);

                    // With "full", the full-screen text stays visible and tapping it loads an
                    // interstitial; with "banner", the text is hidden, so only the banners can set
                    // isClicked. Any other value leaves the views as the layout defines them.
                    if (jsonObject.getString("clickOn").equals("full")) {

                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        // Each tap builds and loads a new interstitial.
                        txtFullScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showInterstitial();
                            }
                        });

                    } else if (jsonObject.getString("clickOn").equals("banner")) {

                        txtFullScreen.setVisibility(View.GONE);

                    }

                } else if (jsonObject.getString("task").equals("complete")) {

                    // For a completed task, tapping any of the three images shows the server
                    // message again in a dialog titled "Complete".
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    txtFullScreen.setVisibility(View.GONE);

                    layoutTimer.setVisibility(View.GONE);
                }
            }


        } catch (Exception ex) {
            // Falls back to the shared internet error title and message, whatever the exception
            // was.
            ex.printStackTrace();
            Utils.showErrorDialog(ViewTaskActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Shows a translucent progress dialog, then POSTs form-encoded data to apiPath; both the
     * success path and the error path dismiss the dialog before doing anything else.
     */
    private void getTask(String apiPath) {

        final Dialog progressDialog = new Dialog(ViewTaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can dismiss the wait dialog comes from the shared
        // Utils.isDialogCancelable setting.
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        progressDialog.show();

        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // The reply is delivered on the main thread, so parseTaskResponse can update the views
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();
                parseTaskResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // A network or HTTP failure shows the exception texts; a reply that arrives but
                // cannot be parsed shows the internet texts instead.
                Utils.showErrorDialog(ViewTaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The body carries only user_id, taken from Utils.userId at the moment Volley
                // builds the request.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Matches the url-encoded form that Volley builds from getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Adding request to request queue
        queue = Volley.newRequestQueue(ViewTaskActivity.this);
        // The queue is kept in a field so onDestroy can stop it.
        queue.add(strReq);
    }

    @Override
    public void onBackPressed() {
        // The hardware back button uses the same result logic as the toolbar.
        onBackPress();
    }

    /**
     * An impression task returns OK only after the timer has finished; every other case, including
     * no task at all, returns OK only if isClicked is true. The "task" extra is always set, even
     * when the result is canceled.
     */
    private void onBackPress() {
        if (task.equals("impression")) {
            if (isCompleteTask) {

                // if task is impression and completed then set result
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_OK, i);
                finish();

            } else {

                // if task is impression and does not completed then set result
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_CANCELED, i);
                finish();
            }
        } else {
            if (isClicked) {

                // if user clicked on ads then set result with OK
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_OK, i);
                finish();

            } else {

                // if nothing is clicked then finish with result cancel
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_CANCELED, i);
                finish();

            }
        }
    }

    /**
     * The listener shows the ad as soon as it loads. onAdOpened sets isClicked, so when onAdClosed
     * calls onBackPressed the activity finishes with RESULT_OK.
     */
    private void showInterstitial() {
        try {

            AdRequest adRequest = new AdRequest.Builder().build();

            final InterstitialAd interstitial = new InterstitialAd(ViewTaskActivity.this);
            interstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    isClickedOnInterstitial = true;
                    isClicked = true;
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnInterstitial = false;
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnInterstitial = false;
                    super.onAdFailedToLoad(errorCode);
                }
            });

            // Uses the first interstitial id. Any exception while reading the id or loading the ad
            // is caught below and only logged, so the tap then has no visible effect.
            interstitial.setAdUnitId(Utils.fullScreenIds.getString(0));
            if (!interstitial.getAdUnitId().equals("")) {
                interstitial.loadAd(adRequest);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a smart banner using bannerIds index 0. Opening the ad sets isClicked, and closing it
     * ends the activity through onBackPressed; the other callbacks change only the static
     * isClickedOnBanner flag.
     */
    private void showBanner1(LinearLayout adViewLayout) {

        try {
            final AdRequest adRequest = new AdRequest.Builder().build();

            AdListener listener = new AdListener() {

                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    // Opening this banner is what counts as a click for the install task's result.
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.SMART_BANNER);

            // set ad id
            adView.setAdUnitId(Utils.bannerIds.getString(0));

            // add view to layout
            adViewLayout.addView(adView);

            // load ad
            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }

            // set ad listener
            adView.setAdListener(listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as showBanner1, but uses bannerIds index 1; its opened and closed callbacks change
     * isClicked and end the activity in the same way.
     */
    private void showBanner2(LinearLayout adViewLayout) {

        try {
            final AdRequest adRequest = new AdRequest.Builder().build();

            AdListener listener = new AdListener() {

                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.SMART_BANNER);

            // set ad id
            adView.setAdUnitId(Utils.bannerIds.getString(1));

            // add view to layout
            adViewLayout.addView(adView);

            // load ad
            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }

            // set ad listener
            adView.setAdListener(listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as showBanner1, but uses bannerIds index 2; opening any of the three banners sets the
     * same isClicked field.
     */
    private void showBanner3(LinearLayout adViewLayout) {

        try {
            final AdRequest adRequest = new AdRequest.Builder().build();

            AdListener listener = new AdListener() {

                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.SMART_BANNER);

            // set ad id
            adView.setAdUnitId(Utils.bannerIds.getString(2));

            // add view to layout
            adViewLayout.addView(adView);

            // load ad
            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }

            // set ad listener
            adView.setAdListener(listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
