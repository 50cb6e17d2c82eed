/*
 * Runs the settings screen, which shows account details stored in AppConfig.prefs and handles the
 * run-on-start toggle, the reset, the password change and the app update. A reset clears the
 * stored credentials and database, then opens ActivateActivity, and it asks for the user password
 * first when one is stored. An update check POSTs the app name and version; on a "success" status
 * it offers a dialog whose confirm button starts DownloadUpdateTask. That task downloads the APK
 * on a background thread, shows progress, and launches the package installer. The context field,
 * set in onCreate, is shared by the password dialog and the download task.
 */
package com.britetro.alwan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.britetro.alwan.utils2.VolleySingleton;
import com.britetro.alwan.utils.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.idik.lib.cipher.so.CipherClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    private TextView versionText;
    private TextView accountUserText;
    private TextView macText;
    private TextView createDateText;
    private TextView expireDateText;
    private TextView isTrialText;
    private CheckBox runOnStartCheck;
    private Button resetButton;
    private Button updateButton;
    private Button changePassButton;
    /**
     * Set to the application context in onCreate; the download task and the password dialog use
     * it, so it must be set before either can run.
     */
    private Context context;
    /**
     * Holds the latest update-check response so the dialog's confirm button can read the download
     * link later; a newer check replaces it.
     */
    private JSONObject updateResponse;

    /**
     * Set in onCreate; shown on screen and sent as the version parameter of the update check.
     */
    private String version;

    private StringRequest updateRequest;
    private RequestQueue requestQueue;

    /**
     * Starts the download on the AsyncTask worker thread; the task must be created here on the UI
     * thread because its progress dialog is built in a field initializer.
     */
    private void downloadUpdate(String link) {
        new DownloadUpdateTask().execute(new String[]{link});

    }


    private void initViews(){
        versionText = findViewById(R.id.settings_version);
        accountUserText = findViewById(R.id.settings_account_user);
        macText = findViewById(R.id.settings_mac);
        createDateText = findViewById(R.id.settings_create_date);
        expireDateText = findViewById(R.id.settings_expire_date);
        isTrialText = findViewById(R.id.settings_is_trial);
        runOnStartCheck = findViewById(R.id.runOnStart);

        // Missing key defaults to false, so the box starts unchecked on first run.
        boolean runOnStartUp = AppConfig.prefs.getBoolean("runOnStartUp", false);

        if (runOnStartUp) {
            runOnStartCheck.setChecked(true);
        } else {
            runOnStartCheck.setChecked(false);
        }

        runOnStartCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written and committed on each click, so the preference always matches the
                // checkbox.
                AppConfig.prefsEditor.putBoolean("runOnStartUp", runOnStartCheck.isChecked());
                AppConfig.prefsEditor.commit();
            }
        });

        // The default true shows the username row when the key is absent; this only ever makes the
        // row visible and never hides it.
        if(AppConfig.prefs.getBoolean("activation_type", true)){
            accountUserText.setVisibility(View.VISIBLE);
        }

        resetButton = findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No stored user password (empty default) means the reset dialog opens at once;
                // otherwise the password must be entered first.
                String userPass = AppConfig.prefs.getString("user_password", "");
                if(userPass.isEmpty()){
                    showResetDialog();
                } else {
                    showEnterPasswordDialog();
                }

            }
        });

        updateButton = findViewById(R.id.update_btn);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });

        changePassButton = findViewById(R.id.change_pass_btn);
        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePasswordDialog();
            }
        });
    }


    /**
     * Every value comes from prefs with "" as default, except the MAC address from AppConfig and
     * the version field set in onCreate.
     */
    private void populateInfo() {
        versionText.setText(version);
        accountUserText.setText(AppConfig.prefs.getString("username", ""));
        macText.setText(AppConfig.macAddress);
        createDateText.setText(AppConfig.prefs.getString("created_at", ""));
        expireDateText.setText(AppConfig.prefs.getString("exp_date", ""));
        isTrialText.setText(AppConfig.prefs.getString("is_trial", ""));
    }


    /**
     * On confirm, clears the stored credentials and deletes the database, then replaces this
     * screen with ActivateActivity.
     */
    public void showResetDialog(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingsActivity.this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_message, null);
        Button yesButton = dialogView.findViewById(R.id.yes_button);
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        TextView title = dialogView.findViewById(R.id.dialog_title);
        TextView dialogText = dialogView.findViewById(R.id.dialog_text);

        yesButton.setText(getResources().getString(R.string.reset));
        dialogText.setText(getResources().getString(R.string.reset_text));
        title.setText(getResources().getString(R.string.reset_app));

        mBuilder.setView(dialogView);
        final AlertDialog dialog = mBuilder.create();

        dialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Putting null for a key is treated by SharedPreferences.Editor as removing it.
                AppConfig.prefsEditor.putString("username", null);
                AppConfig.prefsEditor.putString("password", null);
                AppConfig.prefsEditor.putString("user_password", null);
                // The database deleted is the one named after the app_name string resource.
                getApplicationContext().deleteDatabase(getResources().getString(R.string.app_name));
                AppConfig.prefsEditor.commit();
                dialog.dismiss();

                Intent intent = new Intent(SettingsActivity.this, ActivateActivity.class);
                startActivity(intent);
                // Finishing keeps Back from returning to settings after a reset.
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void showToast(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * POSTs the app name and version to the update endpoint; a "success" status is expected to
     * carry the APK link in "message", and any other status has its "message" shown as a toast.
     */
    public void checkForUpdate(){
        String url = CipherClient.url2();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        updateRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null){
                    try {
                        updateResponse = new JSONObject(response);
                        // optString returns "" for a missing status, which counts as a non-success
                        // and shows the message toast instead.
                        if(updateResponse.optString("status").equals("success")){
                            AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingsActivity.this);

                            View dialogView = getLayoutInflater().inflate(R.layout.dialog_message, null);
                            Button yesButton = dialogView.findViewById(R.id.yes_button);
                            Button cancelButton = dialogView.findViewById(R.id.cancel_button);
                            TextView title = dialogView.findViewById(R.id.dialog_title);
                            TextView dialogText = dialogView.findViewById(R.id.dialog_text);

                            yesButton.setText(getResources().getString(R.string.update));
                            dialogText.setText(getResources().getString(R.string.update_message));
                            title.setText(getResources().getString(R.string.update_message_title));

                            mBuilder.setView(dialogView);
                            final AlertDialog dialog = mBuilder.create();

                            dialog.show();

                            yesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    //Open Apk download link
                                    //Display a progress loader
                                    downloadUpdate(updateResponse.optString("message"));
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(),  updateResponse.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.e("TAG", e.getMessage());
                        e.printStackTrace();
                    }



                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley network or HTTP error shows the not_online toast.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_online), Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params= new HashMap<String, String>();
                params.put("name", "alwan");
                params.put("version", version);
                return params;
            }
        };

        requestQueue.add(updateRequest);
    }


    /**
     * Checks run in order: the old password must equal the stored one, both new fields must be
     * non-empty and at least 4 characters, and the two must match. Only a full pass saves the new
     * password and closes the dialog; every failure shows a toast and leaves it open.
     */
    public void showChangePasswordDialog(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingsActivity.this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);

        final EditText oldPasswordInput = dialogView.findViewById(R.id.old_password);
        final EditText passwordInput = dialogView.findViewById(R.id.password);
        final EditText confirmInput = dialogView.findViewById(R.id.confirm_password);
        Button saveButton = dialogView.findViewById(R.id.save_password);

        mBuilder.setView(dialogView);
        final AlertDialog dialog = mBuilder.create();

        dialog.show();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();
                String confirm = confirmInput.getText().toString();
                String oldPassword = oldPasswordInput.getText().toString();
                // With no stored password the default "" means the old-password field must be left
                // empty, e.g. when setting a first password.
                String userOldPass = AppConfig.prefs.getString("user_password", "");

                if(!userOldPass.equals(oldPassword)){
                    showToast("Old Password is wrong!");
                } else {
                    if(password.isEmpty() || confirm.isEmpty()){
                        showToast("New password must not be empty!");
                    } else {
                        // For example, new "12" and confirm "12" pass the empty check but fail
                        // here, since 2 < 4.
                        if(password.length() < 4 || confirm.length() < 4){
                            showToast("New password be 4 numbers!");
                        } else {
                            if(password.equals(confirm)){
                                showToast("Password changed successfully");
                                AppConfig.prefsEditor.putString("user_password", password);
                                AppConfig.prefsEditor.commit();
                                dialog.dismiss();
                            }else{
                                showToast("New password fields must be equal");
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Asks for the stored user password before allowing a reset; the dialog closes after either
     * outcome, so a wrong entry needs another press of the reset button.
     */
    public void showEnterPasswordDialog(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingsActivity.this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
        final EditText passwordInput = dialogView.findViewById(R.id.password);
        Button enterButton = dialogView.findViewById(R.id.enter_password);

        mBuilder.setView(dialogView);
        final AlertDialog dialog = mBuilder.create();

        dialog.show();

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p = passwordInput.getText().toString();
                String up = AppConfig.prefs.getString("user_password", "");
                // Empty input is rejected even if it would match the stored value.
                if(p.isEmpty() || !p.equals(up)){
                    Toast.makeText(context, "Wrong Password", Toast.LENGTH_LONG).show();
                } else {
                    showResetDialog();
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must be set before populateInfo shows it and before any update check sends it.
        version = "2.6";
        context = getApplicationContext();

        initViews();

        populateInfo();
    }

    /**
     * Downloads the APK from the given URL to update.apk, reporting percent progress to a
     * horizontal progress dialog, then opens the installer and finishes the activity. It uses the
     * raw AsyncTask type, so the typed methods below are reached through casts.
     */
    private class DownloadUpdateTask extends AsyncTask {

        ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);

        /**
         * Runs on the worker thread through doInBackground. It always returns null, so
         * onPostExecute cannot tell success from failure.
         */
        protected Void downloadApk(String... aurl) {
            try {
                URL url = new URL(aurl[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);

                //connect...
                urlConnection.connect();

                //this is the total size of the file which we are downloading
                int totalSize = urlConnection.getContentLength();

                FileOutputStream fileOutputStream;

                //this will be used to write the downloaded data into the file we created
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    File file = new File(context.getExternalFilesDir(null), "update.apk");
                    fileOutputStream = new FileOutputStream(file);
                } else {
                    fileOutputStream = context.openFileOutput("update.apk", Context.MODE_WORLD_READABLE);
                }


                InputStream inputStream = urlConnection.getInputStream();

                // create a buffer...
                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                long total =0;

                while((bufferLength = inputStream.read(buffer)) !=-1 ){
                    total +=bufferLength;

                    if(totalSize > 0){
                        // Computed in long to avoid overflow, e.g. 524288 of 2097152 bytes gives
                        // 25, matching the dialog max of 100.
                        final int per= (int) (total *100 / totalSize);
                        publishProgress(new Integer[]{per});
                    }

                    fileOutputStream.write( buffer, 0, bufferLength);
                }

                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();

                Intent intent = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    //if the version is nougat or newer

                    File toInstall = new File(context.getExternalFilesDir(null), "update.apk");

                    // getUriForFile needs a FileProvider registered under the package name plus
                    // ".provider"; otherwise it throws, and the catch below reports the failure.
                    Uri apkUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",  toInstall);

                    intent = new Intent(Intent.ACTION_VIEW);

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The new-task flag is needed because startActivity is called on the
                    // application context, not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                    // Read and write access to the content URI is granted to every activity that
                    // can handle the install intent.
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }


                } else {
                    //if its older

                    File toInstall = new File(context.getFilesDir(), "update.apk");

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");

                }

                context.startActivity(intent);
                // Closes the settings screen once the installer has been launched.
                finish();
                return null;

            } catch (Exception e) {
                Log.e("TAG", String.valueOf(e.getMessage()));
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                // Posted to the UI thread, because this catch runs on the worker thread.
                runOnUiThread(() -> Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show());
            }
            return null;
        }

        /**
         * Runs on the UI thread via onProgressUpdate; progress[0] is the percent from downloadApk.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The array built by downloadUpdate is a String[], so the cast holds.
            return downloadApk((String[]) objects);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress was given an Integer[], so this cast holds.
            updateProgress((Integer[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on both success and failure, so the dialog never stays open.
            progressDialog.dismiss();
        }
    }


}
