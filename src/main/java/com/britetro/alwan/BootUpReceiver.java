/*
 * Waits 3.5 seconds after any broadcast it receives. It then opens ActivateActivity in a new task,
 * but only when the "runOnStartUp" flag in the "user_info" preferences is true.
 */
package com.britetro.alwan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

                // new Handler() binds to the looper of the calling thread, which is the main
                // thread for a manifest receiver.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Boolean runOnStartup = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("runOnStartUp", false);
                        if (runOnStartup){
                            Intent myIntent = new Intent(context, ActivateActivity.class);
                            // Required because the activity is started from a non-activity
                            // context.
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(myIntent);
                        }}}, 3500);}}
