/*
 * Runs the pre-login and login exchanges with the server on AsyncTasks and hands each result code
 * to one bound client. fetchServerData asks a given URL for its version, its authentication
 * methods and its system settings, and stores them as ServerData only when all three succeed.
 * standardLogin sends the credentials and stores the token and credentials, then fetches and
 * stores the account. Starting either kind of request cancels the one before it. Results reach the
 * client through notify methods, which park the latest code in a field while no callback is set.
 */
package com.pelladex.client.service.user;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.AuthResources;
import com.pelladex.rest.model.LoginRequest;
import com.pelladex.rest.model.PelladexAuthToken;
import com.pelladex.rest.model.SoftwareVersionData;
import com.pelladex.rest.model.SystemConfigList;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Response;

/**
 * Bound service that fetches a server's data and logs in. Each result reaches the callback on the
 * main thread; a result that comes while no callback is set is held until one is.
 */
public class AuthService extends Service {

    private static final String LOG_TAG = AuthService.class.getSimpleName();

    public interface Callback {
        void onServerDataFetched(PelladexResponseCode responseCode);
        void onStandardLoginCompleted(PelladexResponseCode responseCode);
        void onOAuthLoginCompleted(PelladexResponseCode responseCode);
    }

    /**
     * One binder per service instance; getService hands back this same object to every local
     * client.
     */
    private final IBinder mBinder = new AuthServiceBinder();

    private PelladexApplication mApplication;

    /**
     * The single receiver of results; a new call to setCallback replaces it, and while it is null
     * later results are held.
     */
    private Callback mCallback;

    // Running tasks
    private AsyncTask<Void, Void, PelladexResponseCode> mFetchServerDataTask;
    /**
     * Both task fields are set when a task starts and cleared when it finishes or is cancelled, so
     * a non-null value means a task may still report.
     */
    private AsyncTask<Void, Void, PelladexResponseCode> mStandardLoginTask;

    // Results held while no callback is set
    private PelladexResponseCode mFetchServerDataResult;
    /**
     * Each field holds only the latest undelivered code; a second result that arrives before a
     * callback is set overwrites the first.
     */
    private PelladexResponseCode mStandardLoginResult;

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast fails with ClassCastException unless the application object is a
        // PelladexApplication.
        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Setting a callback delivers the results held while none was set.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;

        // Held results are delivered right away in a fixed order, fetch before login; with a null
        // callback both stay held.
        if (mFetchServerDataResult != null) {
            notifyServerDataFetched(mFetchServerDataResult);
        }
        if (mStandardLoginResult != null) {
            notifyStandardLoginCompleted(mStandardLoginResult);
        }
    }

    /* PUBLIC METHODS */

    public void fetchServerData(final String serverUrl) {
        Log.d(LOG_TAG, String.format("Fetching server data of '%s'.", serverUrl));
        // Starting a fetch first cancels the previous one, so only the newest fetch reports.
        cancelFetchServerData();

        mFetchServerDataTask = new ServiceTask() {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                return doFetchServerData(serverUrl);
            }

            @Override
            protected void onPostExecute(PelladexResponseCode code) {
                // Runs on the main thread; clearing the field before notifying lets the callback
                // start a new fetch without that new task being cleared afterwards.
                mFetchServerDataTask = null;
                notifyServerDataFetched(code);
            }
        }.execute();
    }

    public void cancelFetchServerData() {
        if (mFetchServerDataTask != null) {
            Log.d(LOG_TAG, "Canceling fetch of server data.");
            // cancel(true) also interrupts the worker thread, and a cancelled AsyncTask does not
            // get onPostExecute, so nothing is reported for it.
            mFetchServerDataTask.cancel(true);
        }

        mFetchServerDataTask = null;
    }

    public void standardLogin(final AuthData authData) {
        Log.d(LOG_TAG, String.format("Logging in user '%s'.", authData.getUserName()));
        cancelStandardLogin();

        mStandardLoginTask = new ServiceTask() {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                return doStandardLogin(authData);
            }

            @Override
            protected void onPostExecute(PelladexResponseCode code) {
                mStandardLoginTask = null;
                notifyStandardLoginCompleted(code);
            }
        }.execute();
    }

    public void cancelStandardLogin() {
        if (mStandardLoginTask != null) {
            Log.d(LOG_TAG, "Canceling login.");
            mStandardLoginTask.cancel(true);
        }

        mStandardLoginTask = null;
    }

    /* PRIVATE METHODS (background thread) */

    private PelladexResponseCode doFetchServerData(String serverUrl)
            throws IOException, InterruptedException {
        // The service is built for the URL passed in rather than for a stored server.
        PelladexService service = mApplication.getPelladexService(serverUrl);

        // Server version
        Response<SoftwareVersionData> versionResponse =
                HttpUtils.executeHttpRequest(LOG_TAG, service.getVersion());
        // The three requests run in order and the first failure returns its parsed error, so
        // ServerData is stored only when all three succeed.
        if (!versionResponse.isSuccessful()) {
            return PelladexErrorParser.parseStandardError(versionResponse);
        }

        // Authentication methods
        Response<AuthResources> authResponse =
                HttpUtils.executeHttpRequest(LOG_TAG, service.getAuthResources());
        if (!authResponse.isSuccessful()) {
            return PelladexErrorParser.parseStandardError(authResponse);
        }

        // System configuration (no session yet, so no token)
        Response<SystemConfigList> configResponse =
                HttpUtils.executeHttpRequest(LOG_TAG, service.getSystemConfig(null));
        if (!configResponse.isSuccessful()) {
            return PelladexErrorParser.parseStandardError(configResponse);
        }

        // Authentication method names
        AuthResources.AuthMethod[] authMethods = authResponse.body().authMethods;
        // Only the method names are kept, in the order the server sent them.
        String[] authMethodNames = new String[authMethods.length];
        for (int i = 0; i < authMethods.length; i++) {
            authMethodNames[i] = authMethods[i].name;
        }

        // Password and EULA settings
        boolean allowWeakPasswords = false;
        boolean eulaActive = false;
        // Keys absent from the list leave their flag false; a value counts as true only if it
        // reads "true" in any case, and a repeated key takes its last value.
        for (SystemConfigList.Item item : configResponse.body().items) {
            if (ObjectUtils.equals(item.key, PelladexConstants.SystemConfigs.ALLOW_WEAK_PASSWORDS)) {
                allowWeakPasswords = Boolean.parseBoolean(item.value);
            } else if (ObjectUtils.equals(item.key, PelladexConstants.SystemConfigs.EULA_ACTIVE)) {
                eulaActive = Boolean.parseBoolean(item.value);
            }
        }

        mApplication.storeServerData(new ServerData(versionResponse.body().restApiVersion,
                authMethodNames, allowWeakPasswords, eulaActive));

        return PelladexResponseCode.SUCCESS;
    }

    private PelladexResponseCode doStandardLogin(AuthData authData)
            throws IOException, InterruptedException {
        // Unlike the fetch, no URL is passed here, so the login goes to whichever server the
        // application currently holds.
        PelladexService service = mApplication.getPelladexService();

        // Login
        LoginRequest request = new LoginRequest();
        request.login = authData.getUserName();
        request.password = authData.getPassword();
        request.authType = authData.getAuthMethod();
        request.language = authData.getLanguage();

        Response<PelladexAuthToken> loginResponse =
                HttpUtils.executeHttpRequest(LOG_TAG, service.login(request));
        if (!loginResponse.isSuccessful()) {
            return PelladexErrorParser.parseLoginError(loginResponse);
        }

        // The token and credentials are stored before the account request, which reads the token
        // back through getCurrentAuthToken; if that request fails, they stay stored while the
        // error code is returned.
        mApplication.storeTokenData(new TokenData(loginResponse.body().token));
        mApplication.storeAuthData(authData);

        // User account
        Response<UserAccount> accountResponse = HttpUtils.executeHttpRequest(LOG_TAG,
                service.getUserAccount(mApplication.getCurrentAuthToken()));
        if (!accountResponse.isSuccessful()) {
            return PelladexErrorParser.parseUserAccountError(accountResponse);
        }

        // Missing flags count as false
        UserAccount account = accountResponse.body();
        // Only the id, the names, the email and four flags are kept from the account.
        mApplication.storeUserData(new UserData(account.id, account.firstName,
                account.lastName, account.email,
                account.needsToAcceptEULA != null && account.needsToAcceptEULA,
                account.needsToChangeUserName != null && account.needsToChangeUserName,
                account.needsToChangePassword != null && account.needsToChangePassword,
                account.isEncryptionEnabled != null && account.isEncryptionEnabled));

        return PelladexResponseCode.SUCCESS;
    }

    /* NOTIFICATIONS (main thread) */

    private void notifyServerDataFetched(PelladexResponseCode code) {
        // With a callback set, the code is delivered now and any held code is dropped; otherwise
        // the new code replaces the held one.
        if (mCallback != null) {
            mFetchServerDataResult = null;
            mCallback.onServerDataFetched(code);
        } else {
            mFetchServerDataResult = code;
        }
    }

    private void notifyStandardLoginCompleted(PelladexResponseCode code) {
        if (mCallback != null) {
            mStandardLoginResult = null;
            mCallback.onStandardLoginCompleted(code);
        } else {
            mStandardLoginResult = code;
        }
    }

    /**
     * Runs one server call in the background and maps network failures to response codes. A
     * cancelled task reports nothing.
     */
    private abstract static class ServiceTask extends AsyncTask<Void, Void, PelladexResponseCode> {

        @Override
        protected PelladexResponseCode doInBackground(Void... params) {
            // SSLHandshakeException must stay caught before IOException, its superclass, or
            // handshake failures would be reported as a plain communication error.
            try {
                return run();
            } catch (SSLHandshakeException e) {
                Log.e(LOG_TAG, "Server communication became insecure!");
                return PelladexResponseCode.NETWORK_COMMUNICATION_INSECURE;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed!");
                return PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Server call was canceled.");
                return PelladexResponseCode.CANCELLATION;
            }
        }

        protected abstract PelladexResponseCode run() throws IOException, InterruptedException;
    }

    /**
     * Used to bind the service.
     */
    public class AuthServiceBinder extends Binder {

        /**
         * Only clients in the same process can use this, since it returns the service object
         * itself.
         */
        public AuthService getService() {
            return AuthService.this;
        }
    }
}
