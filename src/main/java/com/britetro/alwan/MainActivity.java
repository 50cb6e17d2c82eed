/*
 * Home screen. It shows a one-second clock, an optional scrolling message, account-expiry text,
 * and five menu buttons. The buttons open other screens only when the matching list in AppConfig
 * is non-empty. onCreate binds the click handlers and calls initViews before startClockTimer and
 * showExpiry, because both of those write to the view fields. The clock thread runs until
 * onDestroy interrupts it, and the back key asks for confirmation before closing.
 */
package com.britetro.alwan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britetro.alwan.utils.AppConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {


    private TextView timeTextView;
    private TextView dateTextView;
    private TextView yearTextView;
    private TextView messageTextView;
    private TextView expiryTextView;
    private LinearLayout messagesLayout;
    /**
     * Created in onCreate and interrupted in onDestroy, which depends on it being non-null.
     */
    private Thread clockThread;



    /**
     * In Android's DateFormat, "kk" is the hour of the day from 1 to 24, so midnight shows as 24.
     * The year pattern keeps its leading space so the year sits apart from the date text.
     */
    private void updateClock() {
        Date now = Calendar.getInstance().getTime();
        timeTextView.setText(DateFormat.format("kk:mm", now));
        dateTextView.setText(DateFormat.format("dd MMM", now));
        yearTextView.setText(DateFormat.format(" yyyy", now));
    }

    /**
     * Must run before any clock tick or showExpiry call. The expiry marquee scrolls only because
     * the view is both single-line and selected.
     */
    public void initViews(){

        messageTextView = findViewById(R.id.messages_txt_view);
        messagesLayout = findViewById(R.id.messages_layout);
        timeTextView = findViewById(R.id.tvTime);
        dateTextView = findViewById(R.id.tvDate);
        yearTextView = findViewById(R.id.tvDay);

        expiryTextView = findViewById(R.id.expDate_txt_view);
        expiryTextView.setVisibility(View.VISIBLE);
        expiryTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        expiryTextView.setSelected(true);
        expiryTextView.setSingleLine(true);

    }

    public void showToast(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads exp_date_long as Unix seconds, because it is compared with currentTimeMillis divided
     * by 1000. First the stored exp_date text is shown. Once the current time is within 908940
     * seconds of expiry, that text is replaced by whole days left, truncated. For example, 270000
     * seconds left gives 270000/86400 = 3 days. After expiry the count is negative. A missing or
     * non-numeric exp_date_long throws at parseLong, the exception is swallowed, and the text is
     * left as it was.
     */
    public void showExpiry(){

        Long compareTimeStamp = 908940L;

        try {
            String oldFormat = AppConfig.prefs.getString("exp_date", "");
            // When the account is "Forever", no text is set, so the view keeps its layout default.
            if (!oldFormat.equals("Forever")){

                Long timeStampLong = System.currentTimeMillis()/1000;
                Long exp_date_long =  Long.parseLong(AppConfig.prefs.getString("exp_date_long", ""));

                expiryTextView.setText(String.format(Locale.ENGLISH, "Your Account will Expire in: %s", AppConfig.prefs.getString("exp_date", "")));
                if (timeStampLong>exp_date_long-compareTimeStamp){

                    long difference = (Long.parseLong(AppConfig.prefs.getString("exp_date_long", "")) - timeStampLong) / 86400;
                    expiryTextView.setText(String.format(Locale.ENGLISH, "Your Account will Expire in: %d days", difference));
                }
            }
        }catch (Exception e){

        }

    }

    public void startClockTimer(){
        // Ticks once a second, with the first update after one second. Views are touched only
        // through runOnUiThread. The thread stops when the activity is destroyed.
        clockThread = new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupt during sleep throws InterruptedException, which ends run. An
                    // interrupt between sleeps is caught by this check instead.
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateClock();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        clockThread.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks, which would otherwise keep posting updates to a destroyed activity.
        clockThread.interrupt();
        super.onDestroy();
    }


    /**
     * Carries no view ids; MainActivity_ViewBinding maps the btn_live button to this method.
     */
    @OnClick
    public void onLiveClicked(){


        // Checks the shared channel groups so that LiveActivity is never opened with nothing to
        // show.
        if (AppConfig.liveGroups.size()>0){
            Intent key = new Intent(MainActivity.this, LiveActivity.class);
            startActivity(key);
        }else {
            showToast("There is no Channel");
        }

    }

    @OnClick
    public void onSettingsClicked(){

        Intent key = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(key);




    }

    @OnClick
    public void onMoviesClicked(){


        if (AppConfig.vodGroups.size()>0){
            Intent getMovies = new Intent(MainActivity.this, MoviesActivity.class);
            // The "Movies" extra selects the fragment in MoviesActivity: "Movies", "Series", or
            // anything else for the on-demand list.
            getMovies.putExtra("Movies", "Movies");
            startActivity(getMovies);
        }else {
            showToast("The Movies List is empty");
        }

    }

    @OnClick
    public void onSeriesClicked(){

        if (AppConfig.seriesGroups.size()>0){
            Intent getMovies = new Intent(MainActivity.this, MoviesActivity.class);
            getMovies.putExtra("Movies", "Series");
            startActivity(getMovies);
        }else {
            showToast("The Series List is empty");
        }

    }

    @OnClick
    public void onDemandClicked(){

        // The on-demand screen is gated on AppConfig.favourites rather than on a group list.
        if (AppConfig.favourites.size()>0){
            Intent getMovies = new Intent(MainActivity.this, MoviesActivity.class);
            getMovies.putExtra("Movies", "OnDemand");
            startActivity(getMovies);
        }else {
            showToast("The On-demand List is empty");
        }

    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog becomes its container through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_message, null);

        Button yes_button = dialogView.findViewById(R.id.yes_button);
        Button cancel_button = dialogView.findViewById(R.id.cancel_button);
        TextView txt_title = dialogView.findViewById(R.id.dialog_title);
        TextView txt_message = dialogView.findViewById(R.id.dialog_text);

        yes_button.setText(getResources().getString(R.string.close));
        txt_message.setText(getResources().getString(R.string.exit_message));
        txt_title.setText(getResources().getString(R.string.close_app_title));

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        // The listeners can be attached after show() because they belong to the inflated views,
        // not to the dialog.
        yes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                finish();
            }
        });

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        initViews();
        startClockTimer();
        // If prefs is unavailable or the read fails, the exception is swallowed and the message
        // bar stays in its layout state.
        try {
            String message_text = AppConfig.prefs.getString("message", "");
            if (message_text.length() != 0){
                messagesLayout.setVisibility(View.VISIBLE);
                messageTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A repeat limit of -1 makes the marquee scroll without end.
                messageTextView.setMarqueeRepeatLimit(-1);
                messageTextView.setText(AppConfig.prefs.getString("message", ""));

                // A marquee scrolls only while its view is selected, so this call is what starts
                // it.
                messageTextView.setSelected(true);
                messageTextView.setSingleLine(true);
            }

        }catch (Exception e) {

        }

        // Runs after initViews, because it writes expiryTextView.
        showExpiry();

    }
}
