/*
 * Signs a user in and hands off to MainActivity. onCreate goes straight to MainActivity when an
 * auto-login endpoint is already cached. Otherwise the login button runs UserLoginTask, which
 * posts the credentials, stores the device session and reports a LoginStatus back on the UI
 * thread. A single returned account is handled directly and several go through
 * AccountPickerDialog. Either way, an account without an accepted terms date first passes through
 * LoadTermsTask, TermsOfServiceDialog and AcceptTermOfUseService, whose outcome arrives by local
 * broadcast. MainActivity opens and this screen finishes once the auto-login URL is saved.
 */
package com.galnotec.remoteassistant.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.galnotec.remoteassistant.ApiConnection;
import com.galnotec.remoteassistant.BasicAuthentication;
import com.galnotec.remoteassistant.CacheHelper;
import com.galnotec.remoteassistant.R;
import com.galnotec.remoteassistant.Utils;
import com.galnotec.remoteassistant.database.DatabaseData;
import com.galnotec.remoteassistant.services.AcceptTermOfUseService;
import com.galnotec.remoteassistant.webapi.ApiLoginResponse;
import com.galnotec.remoteassistant.webapi.LoginVariantsJson;
import com.galnotec.remoteassistant.webapi.TermsOfServiceJson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;

public class LoginActivity extends ActionBarActivity implements AccountPickerDialog.AccountPickerListener, TermsOfServiceDialog.TermsOfServiceAcceptListener {
    /**
     * Registered near the end of onCreate and unregistered in onDestroy; routes
     * AcceptTermOfUseService results to onTermsOfServiceSaved.
     */
    private final BroadcastReceiver _termsAcceptReceiver = new TermsOfServiceBroadcastReceiver();
    /**
     * Non-null while a login request is in flight; attemptLogin uses it to ignore repeated taps,
     * and onPostExecute or onCancelled resets it.
     */
    private UserLoginTask mAuthTask = null;
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Set while the terms text is loading, cleared in that task's onPostExecute, and cancelled in
     * onDestroy.
     */
    private LoadTermsTask _loadTermsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, either way up via the sensor; tablets keep free rotation.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Window window = getWindow();
        // The translucent status and navigation flags exist from KitKat on, so older versions keep
        // opaque bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Checked before setContentView so a returning user never sees the login form; the early
        // return also skips the receiver registration further down.
        if (isCurrentlyLoggedIn()) {
            gotoMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);

        // Set up the default background wallpaper
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        // The wallpaper is scaled to the display's pixel size, e.g. 1080x1920, before it becomes
        // the window background.
        BitmapDrawable background = new BitmapDrawable(getResources(),
            Utils.scaleImageResource(this, R.drawable.bg_wallpaper_default, displaySize.x, displaySize.y));
        getWindow().setBackgroundDrawable(background);

        mLoginFormView = findViewById(R.id.login_form);
        mEmailView = (EditText) findViewById(R.id.edit_user_name);

        mPasswordView = (EditText) findViewById(R.id.edit_password);

        Button emailSignInButton = (Button) findViewById(R.id.btn_login);
        emailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked up front so no task is started while offline.
                if (Utils.hasInternetConnection(LoginActivity.this)) {
                    attemptLogin();
                } else {
                    Utils.showNoInternetConnectionToast(LoginActivity.this, getString(R.string.no_internet_connection_message));
                }
            }
        });

        mProgressView = findViewById(R.id.progress_bar);

        // One filter covers both the success and the error outcome of AcceptTermOfUseService.
        IntentFilter filter = new IntentFilter(AcceptTermOfUseService.ACTION_TERMS_ACCEPT_ERROR);
        filter.addAction(AcceptTermOfUseService.ACTION_TERMS_ACCEPT_SUCCESS);
        LocalBroadcastManager.getInstance(this).registerReceiver(_termsAcceptReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_termsAcceptReceiver);

        // cancel(false) lets running background work finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so no dialog or navigation follows a destroyed activity.
        if (_loadTermsTask != null) {
            _loadTermsTask.cancel(false);
        }

        if (mAuthTask != null) {
            mAuthTask.cancel(false);
        }
    }

    /**
     * A non-empty cached auto-login endpoint counts as a logged-in session; MainActivity.onLogOut
     * clears it by saving null.
     */
    private boolean isCurrentlyLoggedIn() {
        String loginEndpoint = CacheHelper.getAutoLoginEndpoint(this);
        return !TextUtils.isEmpty(loginEndpoint);
    }

    public void attemptLogin() {
        // Ignores the tap while a request is already pending.
        if (mAuthTask != null) return;

        mEmailView.setError(null);
        mPasswordView.setError(null);
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // The user-name check runs last, so when both fields fail, focus lands on the user-name
        // field.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_user_name_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is hidden before the task starts; onPostExecute or onCancelled shows it
            // again.
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAccountSelected(LoginVariantsJson.LoginJson account) {
        String dateStr = account.getAcceptedTermsOfServiceDate();
        if (TextUtils.isEmpty(dateStr)) {
            askAcceptTermsOfUse(account);
        } else {
            CacheHelper.saveAutoLoginEndpoint(this, account.getAutoLoginUrl());
            gotoMainActivity();
        }
    }

    /**
     * finish removes the login screen from the back stack, so Back from MainActivity doesn't
     * return here.
     */
    private void gotoMainActivity() {
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
        finish();
    }

    private void askAcceptTermsOfUse(LoginVariantsJson.LoginJson account) {
        _loadTermsTask = new LoadTermsTask(account);
        _loadTermsTask.execute();
    }

    @Override
    public void onTermsAccepted(LoginVariantsJson.LoginJson account) {
        showProgress(true);
        Intent intent = new Intent(this, AcceptTermOfUseService.class);
        intent.putExtra(AcceptTermOfUseService.EXTRA_ACCOUNT_INFO, account);
        startService(intent);
    }

    @Override
    public void onTermsRejected() {}

    /**
     * Only a successful save caches the auto-login URL and moves on; on failure the form is shown
     * again with a toast.
     */
    private void onTermsOfServiceSaved(LoginVariantsJson.LoginJson account, boolean success) {
        showProgress(false);
        if (success) {
            CacheHelper.saveAutoLoginEndpoint(this, account.getAutoLoginUrl());
            gotoMainActivity();
        } else {
            Toast.makeText(this, "Connection error. Please try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the login off the UI thread and returns a LoginResult, which onPostExecute turns into
     * navigation, a dialog or an error.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, LoginResult> {
        private final String _userName;
        private final String _password;

        UserLoginTask(String email, String password) {
            _userName = email;
            _password = password;
        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            LoginResult status = new LoginResult();

            // Clear out any cached auth header.
            CacheHelper.clearAuthHeader(LoginActivity.this);

            // Encoding keeps characters such as & or = inside a value from breaking the form body,
            // e.g. a&b becomes a%26b.
            String userName = null, password = null;
            try {
                 userName = URLEncoder.encode(_userName, "UTF-8");
                 password = URLEncoder.encode(_password, "UTF-8");
            } catch (UnsupportedEncodingException e) { /* ignore */ }

            // The credentials go over HTTPS in the request body, never in the URL.
            String endpoint = String.format("%s%s", "https://api-host.example/", ApiConnection.API_GET_LOGINS_ENDPOINT);
            String credentials = String.format("email=%s&password=%s", userName, password);

            URL url = null;
            try {
                url = new URL(endpoint);
            } catch (MalformedURLException ex) {
                // this should never happen
                Assert.assertNotNull(null);
            }

            OutputStream os = null;
            InputStream is = null;

            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException ex) {
                status.status = LoginStatus.CONNECTION_ERROR;
                return status;
            }
            // Only the connect phase is bounded at 30 seconds; no read timeout is set here.
            connection.setConnectTimeout(30000);

            LoginVariantsJson response = null;

            try {
                // setDoOutput makes the request a POST; the body is written before getInputStream
                // sends it and reads the reply.
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                IOUtils.write(credentials, os, "UTF-8");
                is = connection.getInputStream();
            } catch (IOException ex) {
                // Both streams are closed before the failure is classified; HttpURLConnection
                // raises FileNotFoundException from getInputStream for statuses such as 404.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
                // A missing resource means the server rejected the credentials
                if (ex instanceof FileNotFoundException) {
                    status.status = LoginStatus.WRONG_CREDENTIALS;
                    return status;
                }

                // Any other I/O failure, including other error statuses, counts as a connection
                // problem.
                status.status = LoginStatus.CONNECTION_ERROR;
                return status;
            }

            Gson gson = new Gson();
            try {
                // Malformed JSON leaves response null, which is reported as wrong credentials
                // below.
                response = gson.fromJson(new InputStreamReader(is), LoginVariantsJson.class);
            } catch (JsonSyntaxException | JsonIOException ignore) {
                response = null;
            } finally {
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }

            // Status order: no parse result or no accounts gives WRONG_CREDENTIALS; a first
            // account without an auto-login URL gives EMPTY_LOGIN; failed session storage gives
            // CONNECTION_ERROR; anything else gives SUCCESS with the parsed list.
            if (response == null) {
                status.status = LoginStatus.WRONG_CREDENTIALS;
            } else {
                List<LoginVariantsJson.LoginJson> loginList = response.getLoginList();
                if (loginList.isEmpty()) {
                    status.status = LoginStatus.WRONG_CREDENTIALS;
                }
                else if (TextUtils.isEmpty(loginList.get(0).getAutoLoginUrl())) {
                    status.status = LoginStatus.EMPTY_LOGIN;
                } else if (!storeDeviceSession()) {
                    status.status = LoginStatus.CONNECTION_ERROR;
                } else {
                    status.data = response;
                    status.status = LoginStatus.SUCCESS;
                }
            }

            return status;
        }

        /**
         * Stores the auth header of the entered credentials, then what the API's login gives for
         * it: the user's controller, id and name.
         */
        private boolean storeDeviceSession() {
            // The header is saved before the login request below is made.
            CacheHelper.saveAuthHeader(LoginActivity.this, BasicAuthentication.composeAuthHeader(_userName, _password));
            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                connection = ApiConnection.connect(LoginActivity.this, ApiConnection.API_BASE_URL_HTTPS + ApiConnection.API_LOGIN_ENDPOINT);
                is = connection.getInputStream();
                ApiLoginResponse login = new Gson().fromJson(new InputStreamReader(is), ApiLoginResponse.class);
                // Gson returns null for an empty body, which counts as failure.
                if (login == null) {
                    return false;
                }
                // The user row, id and name are stored only after a successful parse; any I/O or
                // JSON error returns false, which the caller turns into CONNECTION_ERROR.
                DatabaseData.insertOrUpdateUserInfo(LoginActivity.this, login.toDao());
                CacheHelper.saveCurrentUserId(LoginActivity.this, login.getUserId());
                CacheHelper.saveCurrentUserName(LoginActivity.this, _userName);
                return true;
            } catch (IOException | JsonSyntaxException | JsonIOException ex) {
                return false;
            } finally {
                // Runs on every path, including the early null return.
                IOUtils.closeQuietly(is);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            // Clearing the field first re-enables attemptLogin before any dialog appears.
            mAuthTask = null;
            showProgress(false);

            switch (result.status) {
            case SUCCESS:
                Assert.assertNotNull(result.data);
                List<LoginVariantsJson.LoginJson> loginList = result.data.getLoginList();
                // A single account skips the picker; two or more show AccountPickerDialog, whose
                // listener method is onAccountSelected.
                if (loginList.size() == 1) {
                    LoginVariantsJson.LoginJson account = loginList.get(0);
                    onAccountSelected(account);
                } else {
                    AccountPickerDialog dialog = AccountPickerDialog.newInstance(loginList);
                    dialog.show(getSupportFragmentManager(), AccountPickerDialog.TAG);
                }
                break;
            case CONNECTION_ERROR:
                Toast toast = Toast.makeText(LoginActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            case EMPTY_LOGIN:
                Toast t = Toast.makeText(LoginActivity.this, "Can not login with given user name and password.", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                break;
            case WRONG_CREDENTIALS:
                // Wrong credentials are flagged on the password field and focus moves there.
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
                break;
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, e.g. from onDestroy, so the in-flight
            // marker is still cleared.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Status plus the parsed account list; data is set only for SUCCESS.
     */
    private class LoginResult {
        LoginStatus status;
        LoginVariantsJson data;
    }

    /**
     * Fetches the terms-of-service HTML for one account and, on success, shows
     * TermsOfServiceDialog for it.
     */
    private class LoadTermsTask extends AsyncTask<Void, Void, TermsOfServiceResult> {
        private final LoginVariantsJson.LoginJson account;

        private LoadTermsTask(LoginVariantsJson.LoginJson account) {
            super();
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected TermsOfServiceResult doInBackground(Void... params) {
            TermsOfServiceResult result = new TermsOfServiceResult();
            // The user id goes in the query string, e.g. id 42 gives ?userId=42.
            String query = "userId=" + Long.toString(this.account.getUserId());
            String endpoint = "http://api-host.example/" + ApiConnection.API_GET_TERMS_OF_SERVICE_ENDPOINT + "?" + query;

            URL url = null;
            try {
                url = new URL(endpoint);
            } catch (MalformedURLException ex) {
                result.status = LoginStatus.CONNECTION_ERROR;
                return result;
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException ex) {
                result.status = LoginStatus.CONNECTION_ERROR;
                return result;
            }

            connection.setConnectTimeout(30000);

            InputStream is = null;
            try {
                is = connection.getInputStream();
            } catch (IOException ignore) {
                IOUtils.closeQuietly(is);

                result.status = LoginStatus.CONNECTION_ERROR;
                return result;
            }

            Gson gson = new Gson();
            TermsOfServiceJson resp;
            try {
                // Any exception while parsing is reported as UNEXPECTED_RESPONSE; the finally
                // block closes the stream and disconnects on both paths.
                resp = gson.fromJson(new InputStreamReader(is), TermsOfServiceJson.class);
            } catch (Exception ignore) {
                result.status = LoginStatus.UNEXPECTED_RESPONSE;
                return result;
            } finally {
                IOUtils.closeQuietly(is);
                connection.disconnect();
            }

            result.status = LoginStatus.SUCCESS;
            result.data = resp.getTextHtml();
            return result;
        }

        @Override
        protected void onPostExecute(TermsOfServiceResult result) {
            // Clears the task reference and restores the form before reacting to the status.
            _loadTermsTask = null;
            showProgress(false);

            switch (result.status) {
            case CONNECTION_ERROR:
                Toast.makeText(LoginActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
                break;
            case UNEXPECTED_RESPONSE:
                Toast.makeText(LoginActivity.this, "Unexpected response from server", Toast.LENGTH_SHORT).show();
                break;
            case SUCCESS:
                TermsOfServiceDialog dialog = TermsOfServiceDialog.newInstance(account, result.data);
                dialog.show(getSupportFragmentManager(), TermsOfServiceDialog.TAG);
                break;
            }
        }
    }

    /**
     * Shared by both tasks; LoadTermsTask sets only SUCCESS, CONNECTION_ERROR and
     * UNEXPECTED_RESPONSE, and UserLoginTask never sets UNEXPECTED_RESPONSE.
     */
    enum LoginStatus {
        SUCCESS, CONNECTION_ERROR, EMPTY_LOGIN, UNEXPECTED_RESPONSE, WRONG_CREDENTIALS
    }

    /**
     * Status plus the terms HTML, which is set only on SUCCESS.
     */
    private static class TermsOfServiceResult {
        LoginStatus status;
        String data;
    }

    /**
     * Maps the service's two broadcast actions to onTermsOfServiceSaved; other or empty actions
     * are ignored.
     */
    private class TermsOfServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // The account travels back as a Serializable extra, so the success path can cache
                // its auto-login URL.
                LoginVariantsJson.LoginJson account = (LoginVariantsJson.LoginJson) intent.getSerializableExtra(AcceptTermOfUseService.EXTRA_ACCOUNT_INFO);
                if (action.equals(AcceptTermOfUseService.ACTION_TERMS_ACCEPT_ERROR)) {
                    onTermsOfServiceSaved(account, false);
                } else if (action.equals(AcceptTermOfUseService.ACTION_TERMS_ACCEPT_SUCCESS)) {
                    onTermsOfServiceSaved(account, true);
                }

            }
        }
    }
}
