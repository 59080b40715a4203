/*
 * Performs the account changes a logged-in user can make, each on its own AsyncTask, and keeps the
 * locally stored user data and credentials in step with what the server accepted. Every public
 * method starts a ServiceTask tagged with an operation index. The task runs the request on a
 * background thread, maps network failures to codes and hands the result to notifyCallback on the
 * main thread. notifyCallback either calls the matching Callback method or parks the code in
 * mHeldResults at that index until setCallback is called. Tasks are not tracked, so they cannot be
 * cancelled, and two calls of the same operation can run at once.
 */
package com.pelladex.client.service.user;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.upload.FileKeyCreatorService;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.ChangePasswordRequest;
import com.pelladex.rest.model.ResetPasswordRequest;
import com.pelladex.rest.model.UpdateUserAccountRequest;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.model.UserPublicKeyContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Response;

/**
 * Bound service for the user account: EULA, user name, password, password reset and the user key
 * pair. Each result reaches the callback on the main thread; a result that comes while no
 * callback is set is held until one is.
 */
public class UserAccountService extends Service {

    private static final String LOG_TAG = UserAccountService.class.getSimpleName();

    // Version of generated user key pairs
    private static final String KEY_PAIR_VERSION = "A";

    public interface Callback {
        void onEulaAccepted(PelladexResponseCode responseCode);
        void onUserNameChanged(PelladexResponseCode responseCode);
        void onPasswordChanged(PelladexResponseCode responseCode);
        void onPasswordResetSend(PelladexResponseCode responseCode);
        void onKeyPairChecked(PelladexResponseCode responseCode);
        void onKeyPairGenerated(PelladexResponseCode responseCode);
    }

    // Operations, also the indexes of held results
    private static final int OP_ACCEPT_EULA = 0;
    /**
     * The operation values double as indexes into mHeldResults, which has six slots, so a new
     * operation needs an index below the array length, a larger array and a case in
     * notifyCallback.
     */
    private static final int OP_CHANGE_USER_NAME = 1;
    private static final int OP_CHANGE_PASSWORD = 2;
    private static final int OP_RESET_PASSWORD = 3;
    private static final int OP_CHECK_KEY_PAIR = 4;
    private static final int OP_GENERATE_KEY_PAIR = 5;

    private final IBinder mBinder = new UserAccountServiceBinder();

    private PelladexApplication mApplication;

    /**
     * Replaced by setCallback; while it is null, results go to mHeldResults instead.
     */
    private Callback mCallback;

    // Results held while no callback is set
    private final PelladexResponseCode[] mHeldResults = new PelladexResponseCode[6];

    @Override
    public void onCreate() {
        super.onCreate();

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

        // Held results are delivered in index order, EULA first and key pair generation last;
        // notifyCallback clears each slot as it delivers.
        for (int operation = 0; operation < mHeldResults.length; operation++) {
            if (mHeldResults[operation] != null) {
                notifyCallback(operation, mHeldResults[operation]);
            }
        }
    }

    /* PUBLIC METHODS */

    public void acceptEula() {
        Log.d(LOG_TAG, "Accepting EULA.");
        new ServiceTask(OP_ACCEPT_EULA) {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                UpdateUserAccountRequest request = new UpdateUserAccountRequest();
                request.acceptEULA = true;
                PelladexResponseCode code = updateUserAccount(request);
                // The local user data changes only after the server has accepted; the stored copy
                // is re-read and only its EULA flag is cleared.
                if (code == PelladexResponseCode.SUCCESS) {
                    // Called on the background thread; the stored user data must already exist,
                    // since its fields are read directly.
                    UserData userData = mApplication.getUserData();
                    storeUserData(userData, false, userData.needsToChangeUserName(), userData.needsToChangePassword(),
                            userData.hasEncryptionEnabled());
                }
                return code;
            }
        }.execute();
    }

    public void changeUserName(final String userName) {
        Log.d(LOG_TAG, "Changing user name.");
        new ServiceTask(OP_CHANGE_USER_NAME) {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                UpdateUserAccountRequest request = new UpdateUserAccountRequest();
                request.login = userName;
                PelladexResponseCode code = updateUserAccount(request);
                if (code == PelladexResponseCode.SUCCESS) {
                    UserData userData = mApplication.getUserData();
                    storeUserData(userData, userData.needsToAcceptEula(), false, userData.needsToChangePassword(),
                            userData.hasEncryptionEnabled());
                    // The stored credentials are rewritten with the new name, keeping the
                    // password, method and language, so later logins use that name.
                    AuthData authData = mApplication.getAuthData();
                    mApplication.storeAuthData(new AuthData(userName, authData.getPassword(),
                            authData.getAuthMethod(), authData.getLanguage()));
                }
                return code;
            }
        }.execute();
    }

    /**
     * The stored password is replaced as well, so the silent re-login keeps working.
     */
    public void changePassword(final String password) {
        Log.d(LOG_TAG, "Changing password.");
        new ServiceTask(OP_CHANGE_PASSWORD) {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                AuthData authData = mApplication.getAuthData();
                ChangePasswordRequest request = new ChangePasswordRequest();
                // The old password is the stored one, not one the user types, so the request sends
                // whatever was stored at login or at the last change.
                request.oldPassword = authData.getPassword();
                request.newPassword = password;

                PelladexService service = mApplication.getPelladexService();
                Response<Void> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        service.changePassword(mApplication.getAuthToken(), request));
                if (!response.isSuccessful()) {
                    return PelladexErrorParser.parseUserAccountError(response);
                }

                // The credentials are replaced before the user data, and only after the server
                // accepted the change; on failure nothing local changes.
                mApplication.storeAuthData(new AuthData(authData.getUserName(), password,
                        authData.getAuthMethod(), authData.getLanguage()));
                UserData userData = mApplication.getUserData();
                storeUserData(userData, userData.needsToAcceptEula(), userData.needsToChangeUserName(), false,
                        userData.hasEncryptionEnabled());
                return PelladexResponseCode.SUCCESS;
            }
        }.execute();
    }

    public void resetPassword(final String userName) {
        Log.d(LOG_TAG, "Sending password reset.");
        new ServiceTask(OP_RESET_PASSWORD) {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                ResetPasswordRequest request = new ResetPasswordRequest();
                // This is the only request in this class sent without an auth token.
                request.login = userName;

                PelladexService service = mApplication.getPelladexService();
                Response<Void> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        service.resetPassword(request));
                // Reset errors go through the standard parser rather than the user account one.
                return response.isSuccessful() ? PelladexResponseCode.SUCCESS :
                        PelladexErrorParser.parseStandardError(response);
            }
        }.execute();
    }

    /**
     * A good password is stored as the encryption password; a wrong one reports
     * CRYPTO_PASSWORD_INVALID.
     */
    public void checkKeyPair(final String password) {
        Log.d(LOG_TAG, "Checking user key pair.");
        new ServiceTask(OP_CHECK_KEY_PAIR) {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                PelladexService service = mApplication.getPelladexService();
                Response<UserKeyPairContainer> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        service.getUserKeyPair(mApplication.getAuthToken()));
                if (!response.isSuccessful()) {
                    return PelladexErrorParser.parseUserKeyPairQueryError(response);
                }

                // The server's container is converted into the crypto library's key pair before
                // the password is checked against it.
                UserKeyPair userKeyPair = FileKeyCreatorService.convert(response.body());
                // A wrong password returns early, so the stored encryption password is only ever
                // replaced by one that passed this check.
                if (!CryptoWrapper.getInstance().checkUserKeyPair(userKeyPair, password)) {
                    return PelladexResponseCode.CRYPTO_PASSWORD_INVALID;
                }

                mApplication.storeEncryptionPassword(password);
                return PelladexResponseCode.SUCCESS;
            }
        }.execute();
    }

    /**
     * Generates a user key pair under the password and stores it on the server; then the password
     * is stored and the user data marks encryption as enabled.
     */
    public void generateKeyPair(final String password) {
        Log.d(LOG_TAG, "Generating user key pair.");
        new ServiceTask(OP_GENERATE_KEY_PAIR) {
            @Override
            protected PelladexResponseCode run() throws IOException, InterruptedException {
                UserKeyPair userKeyPair;
                try {
                    // A generation failure returns before any request is made, so server and local
                    // state stay as they were.
                    userKeyPair = CryptoWrapper.getInstance().generateUserKeyPair(
                            KEY_PAIR_VERSION, password);
                } catch (CryptoException e) {
                    Log.e(LOG_TAG, "User key pair generation failed!");
                    return PelladexResponseCode.CRYPTO_KEY_PAIR_GENERATION_FAILED;
                }

                // The private and public halves are copied field by field, each with the version
                // the generated key reports.
                UserKeyPairContainer container = new UserKeyPairContainer();
                container.privateKeyContainer = new UserKeyPairContainer.PrivateKeyContainer();
                container.privateKeyContainer.version = userKeyPair.getUserPrivateKey().getVersion();
                container.privateKeyContainer.privateKey = userKeyPair.getUserPrivateKey().getPrivateKey();
                container.publicKeyContainer = new UserPublicKeyContainer();
                container.publicKeyContainer.version = userKeyPair.getUserPublicKey().getVersion();
                container.publicKeyContainer.publicKey = userKeyPair.getUserPublicKey().getPublicKey();

                PelladexService service = mApplication.getPelladexService();
                Response<Void> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        service.setUserKeyPair(mApplication.getAuthToken(), container));
                if (!response.isSuccessful()) {
                    return PelladexErrorParser.parseStandardError(response);
                }

                // The password and the encryption flag are stored only after the server accepted
                // the key pair; if the upload fails, the generated pair is discarded.
                mApplication.storeEncryptionPassword(password);
                UserData userData = mApplication.getUserData();
                storeUserData(userData, userData.needsToAcceptEula(), userData.needsToChangeUserName(),
                        userData.needsToChangePassword(), true);
                return PelladexResponseCode.SUCCESS;
            }
        }.execute();
    }

    /* PRIVATE METHODS (background thread) */

    private PelladexResponseCode updateUserAccount(UpdateUserAccountRequest request)
            throws IOException, InterruptedException {
        PelladexService service = mApplication.getPelladexService();
        Response<UserAccount> response = HttpUtils.executeHttpRequest(LOG_TAG,
                service.updateUserAccount(mApplication.getAuthToken(), request));
        // Maps success directly; every failure code comes from the user account error parser.
        return response.isSuccessful() ? PelladexResponseCode.SUCCESS :
                PelladexErrorParser.parseUserAccountError(response);
    }

    private void storeUserData(UserData userData, boolean needsAcceptEula, boolean needsChangeUserName,
                               boolean needsChangePassword, boolean hasEncryptionEnabled) {
        // Keeps the id, names and email of the given user data and replaces all four flags, so
        // callers pass the current value of each flag they leave unchanged.
        mApplication.storeUserData(new UserData(userData.getId(), userData.getFirstName(), userData.getLastName(),
                userData.getEMail(), needsAcceptEula, needsChangeUserName, needsChangePassword,
                hasEncryptionEnabled));
    }

    /* NOTIFICATIONS (main thread) */

    private void notifyCallback(int operation, PelladexResponseCode code) {
        // Without a callback, the code waits at its operation's index; a later result of the same
        // operation overwrites it.
        if (mCallback == null) {
            mHeldResults[operation] = code;
            return;
        }

        // The slot is cleared before the call, so a held result is delivered once; an index with
        // no case is cleared and dropped.
        mHeldResults[operation] = null;
        switch (operation) {
            case OP_ACCEPT_EULA:
                mCallback.onEulaAccepted(code);
                break;
            case OP_CHANGE_USER_NAME:
                mCallback.onUserNameChanged(code);
                break;
            case OP_CHANGE_PASSWORD:
                mCallback.onPasswordChanged(code);
                break;
            case OP_RESET_PASSWORD:
                mCallback.onPasswordResetSend(code);
                break;
            case OP_CHECK_KEY_PAIR:
                mCallback.onKeyPairChecked(code);
                break;
            case OP_GENERATE_KEY_PAIR:
                mCallback.onKeyPairGenerated(code);
                break;
        }
    }

    /**
     * Runs one operation in the background, maps network failures to response codes and reports
     * the result on the main thread.
     */
    private abstract class ServiceTask extends AsyncTask<Void, Void, PelladexResponseCode> {

        /**
         * Tells onPostExecute which callback method receives the result.
         */
        private final int mOperation;

        ServiceTask(int operation) {
            mOperation = operation;
        }

        @Override
        protected PelladexResponseCode doInBackground(Void... params) {
            // SSLHandshakeException is caught before its superclass IOException, so handshake
            // failures keep their own code.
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

        @Override
        protected void onPostExecute(PelladexResponseCode code) {
            // Runs on the main thread once run has returned, whatever code it produced.
            notifyCallback(mOperation, code);
        }
    }

    /**
     * Used to bind the service.
     */
    public class UserAccountServiceBinder extends Binder {

        /**
         * Only clients in the same process can use this, since it returns the service object
         * itself.
         */
        public UserAccountService getService() {
            return UserAccountService.this;
        }
    }
}
