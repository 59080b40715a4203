package com.pelladex.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import com.pelladex.client.model.UserData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs three server steps in a fixed order, at most once per UPDATE_INTERVAL (60,000 ms). The
 * first failing step stops the rest and sends the error broadcast.
 */
@SuppressLint("DefaultLocale")
public class UserDataUpdater {
    public static final String EVENT_USER_DATA_UPDATE_SUCCESS = "com.roedlcloud.rdox.event.USER_DATA_UPDATE_SUCCESS";
    public static final String EVENT_USER_DATA_UPDATE_FAILED = "com.roedlcloud.rdox.event.USER_DATA_UPDATE_FAILED";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = UserDataUpdater.class.getSimpleName();

    // Minimum interval between user data updates
    private static final long UPDATE_INTERVAL = 1000L * 60L;

    protected final PelladexApplication mApplication;
    protected PelladexService mService;

    /**
     * Starts at 0 so the first call always runs. It is updated only after all three steps succeed,
     * so any failure or interrupt lets the next call retry immediately.
     */
    private long mUpdateTime = 0L;

    public UserDataUpdater(PelladexApplication application) {
        mApplication = application;
    }

    /**
     * The login check runs first, so a rejected token fails before any data is fetched. User data
     * is stored before the key pair check. A later failure therefore keeps the new user data but
     * sends no success broadcast and leaves mUpdateTime unchanged. The success broadcast goes out
     * before mUpdateTime is set.
     */
    public synchronized void update() {
        // Check only if update interval was exceeded
        if ((mUpdateTime + UPDATE_INTERVAL) <= System.currentTimeMillis()) {
            // Select Pelladex service
            mService = mApplication.getPelladexService();

            try {
                // Check user account preconditions
                checkUserAccountPreconditions();

                // Update user data
                updateUserData();

                // Check encryption password if one is set
                updateEncryptionPassword();

                // Send success broadcast
                sendSuccessBroadcast();

                // Remember update time
                mUpdateTime = System.currentTimeMillis();
            } catch (InterruptedException e) {
                // Special case -> ignore
            } catch (UpdateException e) {
                Log.e(LOG_TAG, "User data update failed!");
                Log.e(LOG_TAG, e.getMessage());

                // Send error broadcast
                sendErrorBroadcast(e.getCode());
            }
        }
    }

    /*
    Helpers
     */

    private void checkUserAccountPreconditions() throws InterruptedException, UpdateException {
        // Unlike the token refreshers, a 401 gets no special case here. Any non-2xx response fails
        // the whole update.
        String authToken = mApplication.getCurrentAuthToken();

        // Prepare adapter
        Call<Void> call = mService.checkLogin(authToken);

        // Send request
        Response<Void> response;
        try {
            // In case of interruption an InterruptedException is thrown
            // In case of network problems (e.g. no DNS or bad HTTPS certs) an IOException is thrown
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            // Catch all network errors as general network errors
            // -> no retry, no detailed reasons
            String message = "Server communication failed at user account precondition check!";
            throw new UpdateException(message, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (!response.isSuccessful()) {
            // In case of all errors -> throw exception

            PelladexResponseCode errorCode = PelladexErrorParser.parseStandardError(response);
            String message = String.format("User account precondition check failed with '%d'!", errorCode.getNumber());
            throw new UpdateException(message, errorCode);
        }
    }

    private void updateUserData() throws InterruptedException, UpdateException {
        String authToken = mApplication.getCurrentAuthToken();

        // Prepare adapter
        Call<UserAccount> call = mService.getUserAccount(authToken);

        // Send request
        Response<UserAccount> response;
        try {
            // In case of interruption an InterruptedException is thrown
            // In case of network problems (e.g. no DNS or bad HTTPS certs) an IOException is thrown
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            // Catch all network errors as general network errors
            // -> no retry, no detailed reasons
            String message = "Server communication failed at update of user data!";
            throw new UpdateException(message, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (!response.isSuccessful()) {
            // In case of all errors -> throw exception

            PelladexResponseCode errorCode = PelladexErrorParser.parseUserAccountError(response);
            String message = String.format("Update of user data failed with '%d'!", errorCode.getNumber());
            throw new UpdateException(message, errorCode);
        }

        updateUserData(response.body());
    }

    /**
     * Null Boolean flags become false. For example, needsToAcceptEULA == null is stored as false.
     */
    private void updateUserData(UserAccount userAccount) {
        // Build user data, missing flags count as false
        UserData userData = new UserData(
                userAccount.id,
                userAccount.firstName,
                userAccount.lastName,
                userAccount.email,
                userAccount.needsToAcceptEULA != null && userAccount.needsToAcceptEULA,
                userAccount.needsToChangeUserName != null && userAccount.needsToChangeUserName,
                userAccount.needsToChangePassword != null && userAccount.needsToChangePassword,
                userAccount.isEncryptionEnabled != null && userAccount.isEncryptionEnabled
        );

        // Store user data
        mApplication.storeUserData(userData);
    }

    private void updateEncryptionPassword() throws InterruptedException, UpdateException {
        String authToken = mApplication.getCurrentAuthToken();

        // Prepare adapter
        Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);

        // Send request
        Response<UserKeyPairContainer> response;
        try {
            // In case of interruption an InterruptedException is thrown
            // In case of network problems (e.g. no DNS or bad HTTPS certs) an IOException is thrown
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            // Catch all network errors as general network errors
            // -> no retry, no detailed reasons
            String message = "Server communication failed at user key pair check!";
            throw new UpdateException(message, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        // 404 means the user has no key pair. The stored encryption password is left untouched and
        // the update continues as a success.
        if (response.code() == HttpStatus.NOT_FOUND.value()) {
            return;
        } else if (!response.isSuccessful()) {
            // In case of all other errors -> throw exception

            PelladexResponseCode errorCode = PelladexErrorParser.parseUserKeyPairQueryError(response);
            String message = String.format("User key pair check failed with '%d'!", errorCode.getNumber());
            throw new UpdateException(message, errorCode);
        }

        // The body may be null. The overload then treats the password as invalid.
        updateEncryptionPassword(response.body());
    }

    private void updateEncryptionPassword(UserKeyPairContainer userKeyPairContainer) {
        // Get current encryption password
        String encryptionPassword = mApplication.getEncryptionPassword();

        // Without a stored password there is nothing to verify.
        if (encryptionPassword != null) {
            // Initialize as invalid
            boolean isEncryptionPasswordValid = false;

            // A null container leaves isEncryptionPasswordValid false, so the stored password is
            // removed.
            if (userKeyPairContainer != null) {
                // Build user key pair
                UserPrivateKey userPrivateKey = new UserPrivateKey();
                userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
                userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);

                UserPublicKey userPublicKey = new UserPublicKey();
                userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
                userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);

                UserKeyPair userKeyPair = new UserKeyPair();
                userKeyPair.setUserPrivateKey(userPrivateKey);
                userKeyPair.setUserPublicKey(userPublicKey);

                // Check user key pair with password
                CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
                isEncryptionPasswordValid = cryptoWrapper.checkUserKeyPair(userKeyPair, encryptionPassword);
            }

            // If password is invalid
            if (!isEncryptionPasswordValid) {
                Log.i(LOG_TAG, "Encryption password is invalid. Password is removed.");

                // Remove encryption password
                mApplication.removeEncryptionPassword();
            }
        }
    }

    private void sendSuccessBroadcast() {
        Intent intent = new Intent(EVENT_USER_DATA_UPDATE_SUCCESS);
        mApplication.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(PelladexResponseCode code) {
        Intent intent = new Intent(EVENT_USER_DATA_UPDATE_FAILED);
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        mApplication.sendBroadcast(intent);
    }

    /**
     * Carries the response code that update() passes to sendErrorBroadcast.
     */
    private static class UpdateException extends  Exception {
        private final PelladexResponseCode mCode;

        public UpdateException(String message, PelladexResponseCode code) {
            super(message);

            mCode = code;
        }

        public PelladexResponseCode getCode() {
            return  mCode;
        }
    }
}
