/*
 * Downloads one node's content for a documents provider or a download task. The constructor
 * records the new download, resolves a file key only for an encrypted node (the user must have a
 * key pair and a password set, and the password must unlock the key pair), and opens the download
 * response. If any of that fails, the node is marked failed and the exception is rethrown. run()
 * then streams the body in BLOCK_SIZE reads, decrypting with a GCM cipher when a key exists. It
 * writes each block to a local file and to the optional pipe, throttles progress reports and
 * checks for cancellation after each block. Every state change is written through the content
 * resolver to the downloads and nodes rows and passed to the callback, and a finished download
 * also replaces the node's files entry.
 */
package com.pelladex.client.data;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.service.download.DownloadTask;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoUtils;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.EncryptedDataContainer;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads a node into files/downloads/<nodeId>, decrypting it in an encrypted room, and streams
 * the same bytes into an optional target descriptor (the documents provider's pipe). DownloadTask
 * runs it without a target. ParcelFileDescriptor.closeWithError, used in deliverError, is
 * available from API 19.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DocumentDownloadTask implements Runnable {

    private final static String LOG_TAG = DocumentDownloadTask.class.getSimpleName();

    /**
     * Size of the read buffer. decryptBlock also compares a read's length against it to decide
     * whether the buffer must be copied before decryption.
     */
    private final static int BLOCK_SIZE = 2048;
    /**
     * Minimum gap between two RUNNING updates, measured against mProgressUpdateTime.
     */
    private final static int PROGRESS_UPDATE_INTERVAL = 250; // milliseconds

    private final PelladexApplication mApplication;
    private final PelladexService mService;

    /**
     * The node id is used as the key of the downloads row, the nodes row and the files row, and as
     * the local file name.
     */
    private final long mNodeId;
    /**
     * Stays null for an unencrypted node, and null selects the plain copy path in downloadFile.
     */
    private PlainFileKey mFileKey;
    /**
     * The target descriptor is wrapped in an AutoCloseOutputStream during the download, so closing
     * that stream also closes the descriptor; deliverError closes it with a message instead.
     */
    private final ParcelFileDescriptor mTargetFd;
    /**
     * Polled once after each written block; a null signal means the download can't be canceled.
     */
    private final CancellationSignal mCancellationSignal;
    private final DownloadTask.Callback mCallback;

    /**
     * Opened in the constructor but not read there; downloadFile consumes its body and closes it
     * in its finally block.
     */
    private Response<ResponseBody> mDownloadResponse;
    /**
     * Time of the last RUNNING update. It starts at 0, so the first call to notifyStateRunning
     * always passes the interval check.
     */
    private long mProgressUpdateTime = 0;

    /**
     * Does blocking network work: up to three requests (key pair, file key, download). It
     * therefore runs on the caller's thread before the task is scheduled.
     */
    public DocumentDownloadTask(@NonNull PelladexApplication application, long nodeId,
                                @Nullable ParcelFileDescriptor targetFd,
                                @Nullable CancellationSignal cancellationSignal,
                                @Nullable DownloadTask.Callback callback) throws DownloadException {
        mApplication = application;
        mCallback = callback;
        mService = application.getPelladexService();

        mNodeId = nodeId;
        mTargetFd = targetFd;
        mCancellationSignal = cancellationSignal;

        // The downloads row is inserted here, before any request, so the failure path below always
        // has a row to update with the error code.
        notifyStateCreated(nodeId);

        // The key is resolved first. If the key pair, the password or the file key fails, no
        // download request is made.
        try {
            mFileKey = getFileKey(nodeId);
            mDownloadResponse = createDownload(nodeId);
        } catch (DownloadException e) {
            // The failure is recorded with its code before rethrowing, so the tables and callback
            // show FAILED although no task object is returned.
            notifyStateFailed(nodeId, e.getCode());

            throw e;
        }
    }

    @Override
    public void run() {
        // Uses only the values resolved in the constructor. The outcome is reported through the
        // tables and the callback, never thrown.
        downloadFile(mNodeId, mDownloadResponse, mFileKey, mTargetFd, mCancellationSignal);
    }

    /**
     * Returns null for an unencrypted node. For an encrypted node the checks run in order: key
     * pair present, then password set, then key pair and file key fetched. The first missing piece
     * decides the error code.
     */
    private PlainFileKey getFileKey(long nodeId) throws DownloadException {
        PlainFileKey plainFileKey = null;

        boolean encrypted = checkIsFileEncrypted(nodeId);
        if (encrypted) {
            // Checked before any request, so a user without a key pair gets
            // CRYPTO_KEY_PAIR_NOT_SET without network traffic.
            boolean encryptionEnabled = mApplication.getUserData().hasEncryptionEnabled();
            if (!encryptionEnabled) {
                Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");
                PelladexResponseCode code = PelladexResponseCode.CRYPTO_KEY_PAIR_NOT_SET;
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            String encryptionPassword = mApplication.getEncryptionPassword();
            if (encryptionPassword == null) {
                Log.e(LOG_TAG, "The user has not set the encryption password!");
                PelladexResponseCode code = PelladexResponseCode.CRYPTO_PASSWORD_NOT_SET;
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            plainFileKey = getPlainFileKey(nodeId);
        }

        return plainFileKey;
    }

    /**
     * Reads the node's row from the local provider. A null cursor or a missing row yields false,
     * so such a node is downloaded without decryption.
     */
    private boolean checkIsFileEncrypted(long nodeId) {
        boolean encrypted = false;
        Cursor cursor = mApplication.getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC,
                null, null, null
        );
        if (cursor != null && cursor.moveToNext()) {
            // Column 9 of PROJECTION_BASIC is read as an integer flag; any value above 0 counts as
            // encrypted.
            encrypted = (cursor.getInt(9) > 0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return encrypted;
    }

    /**
     * The password is verified against the fetched key pair before the file key is requested. A
     * wrong password therefore fails with CRYPTO_PASSWORD_INVALID and makes no second request.
     */
    private PlainFileKey getPlainFileKey(long nodeId) throws DownloadException {
        UserKeyPair userKeyPair = getUserKeyPair();
        boolean isPasswordCorrect = checkUserKeyPair(userKeyPair);
        if (!isPasswordCorrect) {
            String logMsg = "Encryption of key pair failed for download of '%d'!";
            Log.e(LOG_TAG, String.format(logMsg, nodeId));
            PelladexResponseCode code = PelladexResponseCode.CRYPTO_PASSWORD_INVALID;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        EncryptedFileKey encryptedFileKey = getEncryptedFileKey(nodeId);

        return decryptEncryptedFileKey(encryptedFileKey, userKeyPair.getUserPrivateKey());
    }

    private UserKeyPair getUserKeyPair() throws DownloadException {
        String authToken = mApplication.getCurrentAuthToken();
        Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);

        Response<UserKeyPairContainer> response;
        try {
            // An IOException or an interruption while waiting both map to
            // NETWORK_COMMUNICATION_ERROR.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException | InterruptedException e) {
            String logMsg = "Server communication failed at query of user key pair! (%s)";
            Log.e(LOG_TAG, String.format(logMsg, e));
            PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // Process response
        if (!response.isSuccessful()) {
            // On a non-success HTTP status, the error parser picks the response code from the
            // response.
            PelladexResponseCode code = PelladexErrorParser.parseUserKeyPairQueryError(response);
            String logMsg = "Query of user key pair failed with '%d'!";
            Log.e(LOG_TAG, String.format(logMsg, code.getNumber()));
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // The user key pair has been retrieved successfully
        UserKeyPairContainer userKeyPairContainer = response.body();

        // Copies the version and key strings from the REST containers into the crypto model types
        // that CryptoWrapper expects.
        UserPrivateKey userPrivateKey = new UserPrivateKey();
        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);

        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);

        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);

        return userKeyPair;
    }

    private boolean checkUserKeyPair(UserKeyPair userKeyPair) {
        // Get the password and user key pair
        String password = mApplication.getEncryptionPassword();

        // Check user key pair
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        // getPlainFileKey treats a false result as a wrong password.
        return cryptoWrapper.checkUserKeyPair(userKeyPair, password);
    }

    private EncryptedFileKey getEncryptedFileKey(long nodeId) throws DownloadException {
        String authToken = mApplication.getCurrentAuthToken();
        Call<FileKeyContainer> call = mService.getFileKey(authToken, nodeId);

        Response<FileKeyContainer> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException | InterruptedException e) {
            String logMsg = "Server communication failed at retrieval of file key for download of '%d'! (%s)";
            Log.e(LOG_TAG, String.format(logMsg, nodeId, e));
            PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // Process response
        if (!response.isSuccessful()) {
            // Error statuses of the file key request are mapped by their own parser, separate from
            // key pair and download errors.
            PelladexResponseCode code = PelladexErrorParser.parseFileKeyQueryError(response);
            String logMsg = "Download of file key for node '%d' failed with '%d'!";
            Log.e(LOG_TAG, String.format(logMsg, nodeId, code.getNumber()));
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // The file key has been retrieved successfully
        FileKeyContainer fileKey = response.body();

        // Key, iv, tag and version are copied unchanged; decryption happens only in
        // decryptEncryptedFileKey.
        EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
        encryptedFileKey.setKey(fileKey.key);
        encryptedFileKey.setIv(fileKey.iv);
        encryptedFileKey.setTag(fileKey.tag);
        encryptedFileKey.setVersion(fileKey.version);

        return encryptedFileKey;
    }

    private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encryptedFileKey,
                                                 UserPrivateKey userPrivateKey) throws DownloadException {
        // The password is read again from the application rather than passed in; getFileKey has
        // already checked that it is set.
        String password = mApplication.getEncryptionPassword();

        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        PlainFileKey plainFileKey;
        try {
            plainFileKey = cryptoWrapper.decryptFileKey(encryptedFileKey, userPrivateKey, password);
        } catch (CryptoException e) {
            String logMsg = "Decryption of file key failed! (%s)";
            Log.e(LOG_TAG, String.format(logMsg, e));
            PelladexResponseCode code = PelladexResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        return plainFileKey;
    }

    /**
     * Executes the call directly instead of through HttpUtils, so only an IOException is caught
     * here. The successful response is returned unread, and downloadFile must close its body.
     */
    private Response<ResponseBody> createDownload(long nodeId) throws DownloadException {
        String authToken = mApplication.getAuthToken();
        Call<ResponseBody> call = mService.downloadFile(authToken, null, nodeId);

        Response<ResponseBody> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // Server cannot be contacted
            PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // Process download response
        if (!response.isSuccessful()) {
            // A failed download request is recorded with the code parsed from the response, before
            // any local file is opened.
            PelladexResponseCode code = PelladexErrorParser.parseFileDownloadError(response);
            String logMsg = "Download of node '%d' failed with '%d'!";
            Log.e(LOG_TAG, String.format(logMsg, nodeId, code.getNumber()));
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        return response;
    }

    /**
     * Public, so it can be driven with its own arguments. It also notifies through this object's
     * callback, target descriptor and mProgressUpdateTime, not through the targetFd and nodeId it
     * is given.
     */
    public void downloadFile(long nodeId, @NonNull Response<ResponseBody> response,
                             @Nullable PlainFileKey fileKey, @Nullable ParcelFileDescriptor targetFd,
                             @Nullable CancellationSignal cancellationSignal) {
        // The decrypted bytes are kept under the app files directory as downloads/<nodeId>, and
        // streamed into targetFd when one is given.
        final String dirPath = mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS;
        File dir = new File(dirPath);
        // If the downloads directory doesn't exist, the FileOutputStream below throws
        // FileNotFoundException, which is reported as FS_FILE_WRITE_FAILED.
        File targetFile = new File(dir, Long.toString(nodeId));

        InputStream in = null;
        OutputStream fileOut = null;
        OutputStream pipeOut = null;
        try {
            // Get total size
            long totalSize = response.body().contentLength();
            Log.d(LOG_TAG, String.format("Started download of node '%d'.", nodeId));
            notifyStateStarted(nodeId, totalSize);

            // Create cipher instance for decryption
            long totalBytesRead = 0;
            GCMBlockCipher decryptionCipher = null;
            byte[] fileTag = null;
            boolean isLastBlockDecrypted = false;
            if (fileKey != null) {
                // The cipher is created before any stream is opened, so a CryptoException here
                // leaves no local file behind. It is reported as a decryption failure.
                decryptionCipher = createDecryptionCipher(fileKey);
                // The same tag bytes are passed with every block to decryptBlock.
                fileTag = CryptoUtils.stringToByteArray(fileKey.getTag());
            }

            // Open streams
            in = new BufferedInputStream(response.body().byteStream());
            // Truncates any earlier download of the same node at this path.
            fileOut = new FileOutputStream(targetFile.getAbsolutePath());
            if (targetFd != null) {
                // The pipe stream is opened only when a target is given; otherwise data goes only
                // to the local file.
                pipeOut = new ParcelFileDescriptor.AutoCloseOutputStream(targetFd);
            }

            // Download the file
            int bytesRead;
            // One buffer serves all reads. decryptBlock passes it on uncopied when a read fills it
            // completely.
            final byte[] buffer = new byte[BLOCK_SIZE];
            while (true) {
                // Read data from the input stream
                try {
                    bytesRead = in.read(buffer);
                } catch (IOException e) {
                    // Read failures are wrapped as NetworkIOException so the catch blocks can tell
                    // them from write failures, which are also IOExceptions.
                    throw new NetworkIOException(e.getCause());
                }

                // Check if end of stream has been reached
                if (bytesRead == -1) {
                    // If no read was the last block (a length that is unknown, 0 or not reached),
                    // an empty last block finalises the cipher, which checks the tag and gives the
                    // bytes it still holds.
                    if (fileKey == null || isLastBlockDecrypted) {
                        break;
                    }
                    // Turns end of stream into an empty final block for the cipher. The next pass
                    // then breaks, because isLastBlockDecrypted is now true.
                    bytesRead = 0;
                }

                // Record progress
                totalBytesRead += bytesRead;

                // Decrypt the file, if necessary
                try {
                    if (fileKey != null) {
                        // The read that brings the running count exactly to the reported
                        // content length is passed on as the last block. For example, with a
                        // length of 5000, reads of 2048, 2048 and 904 bytes mark only the third
                        // one as last. Else the empty block at the end of the stream is last.
                        boolean isLastBlock = (bytesRead == 0 || totalBytesRead == totalSize);
                        // If the final block was already sent by count, the following -1 read
                        // breaks at once and no extra empty block is decrypted.
                        isLastBlockDecrypted = isLastBlock;
                        byte[] block = decryptBlock(decryptionCipher, fileTag,
                                buffer, bytesRead, isLastBlock);

                        // The decrypted block's own length is written, which need not equal
                        // bytesRead. The file and the pipe receive the same bytes.
                        fileOut.write(block, 0, block.length);
                        if (pipeOut != null) {
                            pipeOut.write(block, 0, block.length);
                        }
                    } else {
                        fileOut.write(buffer, 0, bytesRead);
                        if (pipeOut != null) {
                            pipeOut.write(buffer, 0, bytesRead);
                        }
                    }
                } catch (IOException e) {
                    // Wrapping write failures from both the file and the pipe maps them to
                    // FS_FILE_WRITE_FAILED.
                    throw new FileIOException(e.getCause());
                }
                // Called on every block, but the table and callback are updated at most once per
                // PROGRESS_UPDATE_INTERVAL.
                notifyStateRunning(nodeId, totalBytesRead, totalSize);

                // Check for cancellation signal
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    // Cancellation is checked only after a block has been written and reported. It
                    // is signalled by an InterruptedException, which leads to the canceled branch.
                    throw new InterruptedException();
                }
            }

            Log.d(LOG_TAG, String.format("Download of node '%d' was successful.", nodeId));
            // Bytes read is stored as totalSize here, not as totalBytesRead.
            notifyStateFinished(nodeId, totalSize);
        } catch (NetworkIOException e) {
            String logMsg = "Network IO error occurred at download of node '%d'! (Exception message: %s)";
            Log.e(LOG_TAG, String.format(logMsg, nodeId, e.getMessage()));
            PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            // The pipe is closed with the error message before the tables are updated, so the
            // reader on the other end learns of the failure.
            deliverError(mApplication.getString(code.getTextResId()));
            notifyStateFailed(nodeId, code);
        } catch (CryptoException e) {
            String logMsg = "Decryption error occurred at download of node '%d'! (Exception message: %s)";
            Log.e(LOG_TAG, String.format(logMsg, nodeId, e.getMessage()));
            PelladexResponseCode code;
            // For example, a wrong tag at the final block gives an InvalidCipherTextException
            // cause and CRYPTO_BAD_MAC. Any other cause gives CRYPTO_DECRYPTION_FAILED.
            if (e.getCause() instanceof InvalidCipherTextException) {
                // The MAC is not valid
                code = PelladexResponseCode.CRYPTO_BAD_MAC;
            } else {
                code = PelladexResponseCode.CRYPTO_DECRYPTION_FAILED;
            }
            deliverError(mApplication.getString(code.getTextResId()));
            notifyStateFailed(nodeId, code);
        } catch (FileIOException | FileNotFoundException e) {
            String logMsg = "File system IO error occurred at download of node '%d'! (Exception message: %s)";
            Log.e(LOG_TAG, String.format(logMsg, nodeId, e.getMessage()));
            PelladexResponseCode code = PelladexResponseCode.FS_FILE_WRITE_FAILED;
            deliverError(mApplication.getString(code.getTextResId()));
            notifyStateFailed(nodeId, code);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, String.format("Download of node '%d' was canceled", nodeId));
            notifyStateCanceled(nodeId);
        } finally {
            // Closes in the order pipe, local file, input stream; any IOException while closing is
            // discarded.
            try {
                if (pipeOut != null) {
                    pipeOut.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {
                // Don't throw exception for streams in this section
            }
            // Also closed when no stream was opened on it, e.g. when the cipher could not be made
            response.body().close();
        }
    }

    private GCMBlockCipher createDecryptionCipher(PlainFileKey fileKey)
            throws CryptoException {
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();

        // Starts a GCM decryption initialised from the plain file key; blocks are then fed to it
        // through decryptBlock.
        return cryptoWrapper.startDecryption(fileKey);
    }

    private byte[] decryptBlock(GCMBlockCipher decryptionCipher, byte[] tag, byte[] data,
                                int size, boolean isLastBlock) throws CryptoException {
        byte[] block;
        // A short read is copied into an array of exactly its size, so the cipher never sees stale
        // bytes left from an earlier read. For example, a 904-byte read becomes a new 904-byte
        // array, and a 2048-byte read passes the buffer itself.
        if (size < BLOCK_SIZE) {
            block = new byte[size];
            System.arraycopy(data, 0, block, 0, size);
        } else {
            block = data;
        }

        EncryptedDataContainer dataContainer = new EncryptedDataContainer(block, tag);

        // Process decryption
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();

        // isLastBlock tells the wrapper to finalise the cipher and check the tag; the content of
        // the result is the plaintext to write.
        return cryptoWrapper.processDecryption(
                decryptionCipher, dataContainer, isLastBlock
        ).getContent();
    }

    private void deliverError(String message) {
        // Without a target descriptor there is no reader to inform; the error reaches the tables
        // and the callback only.
        if (mTargetFd == null) {
            return;
        }
        try {
            // closeWithError, available from API 19, closes the descriptor and passes the message
            // to the reading side.
            mTargetFd.closeWithError(message);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Failed to close target file descriptor for " +
                    "download of '%d'!", mNodeId), e);
        }
    }

    /**
     * Marks local write failures, which are kept apart from network read failures by type alone.
     */
    private static class FileIOException extends IOException {

        public FileIOException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Marks failures while reading the response body.
     */
    private static class NetworkIOException extends IOException {

        public NetworkIOException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Thrown only from the constructor path. It carries the response code that notifyStateFailed
     * stores and that the caller can read through getCode.
     */
    public static class DownloadException extends Exception {

        private final PelladexResponseCode mCode;

        public DownloadException(String message, PelladexResponseCode code) {
            super(message);

            mCode = code;
        }

        public PelladexResponseCode getCode() {
            return mCode;
        }

    }

    /**
     * Downloads status values written by this class are 1 on creation, 2 on start, 3 while
     * running, 4 on cancel, 5 on finish and 6 on failure. The node's download status follows them,
     * except for 3. Each state is then passed to the callback, if there is one.
     */
    private void notifyStateCreated(long nodeId) {
        // The row is inserted before the nodes row is set to CREATED, so later updates by uri find
        // it.
        initDownloadsTable(nodeId);
        updateNodesTable(nodeId, PelladexConstants.DownloadStatus.CREATED);
        if (mCallback != null) {
            mCallback.onTaskCreated(nodeId);
        }
    }

    /**
     * Bytes read is set to 0 at start. While running it is updated at most once per
     * PROGRESS_UPDATE_INTERVAL, and it jumps to the total on finish.
     */
    private void notifyStateStarted(long nodeId, long totalBytes) {
        updateDownloadsTable(nodeId, PelladexConstants.DownloadStatus.STARTED, 0, totalBytes);
        updateNodesTable(nodeId, PelladexConstants.DownloadStatus.STARTED);
        if (mCallback != null) {
            mCallback.onTaskStarted(nodeId, totalBytes);
        }
    }

    /**
     * For example, with the last update at 1000 ms, a call at 1200 ms returns early (200 < 250)
     * and a call at 1250 ms updates. The nodes row isn't touched while running.
     */
    private void notifyStateRunning(long nodeId, long readBytes, long totalBytes) {
        long time = System.currentTimeMillis();
        if (time - mProgressUpdateTime < PROGRESS_UPDATE_INTERVAL) {
            return;
        }
        mProgressUpdateTime = time;

        updateDownloadsTable(nodeId, PelladexConstants.DownloadStatus.RUNNING, readBytes, totalBytes);
        if (mCallback != null) {
            mCallback.onTaskRunning(nodeId, readBytes, totalBytes);
        }
    }

    /**
     * Only a finished download updates the files table.
     */
    private void notifyStateFinished(long nodeId, long totalBytes) {
        updateDownloadsTable(nodeId, PelladexConstants.DownloadStatus.FINISHED, totalBytes, totalBytes);
        updateNodesTable(nodeId, PelladexConstants.DownloadStatus.FINISHED);
        updateFilesTable(nodeId);
        if (mCallback != null) {
            mCallback.onTaskFinished(nodeId, totalBytes);
        }
    }

    /**
     * Only the status changes, so the byte counts keep the last throttled RUNNING values.
     */
    private void notifyStateCanceled(long nodeId) {
        updateDownloadsTable(nodeId, PelladexConstants.DownloadStatus.CANCELED);
        updateNodesTable(nodeId, PelladexConstants.DownloadStatus.CANCELED);
        if (mCallback != null) {
            mCallback.onTaskCanceled(nodeId);
        }
    }

    /**
     * Writes FAILED together with the code's number. Byte counts are left as they were.
     */
    private void notifyStateFailed(long nodeId, @NonNull PelladexResponseCode code) {
        updateDownloadsTable(nodeId, code);
        updateNodesTable(nodeId, PelladexConstants.DownloadStatus.FAILED);
        if (mCallback != null) {
            mCallback.onTaskFailed(nodeId, code);
        }
    }

    private void initDownloadsTable(long nodeId) {
        // The creation time is stored in whole seconds.
        long createTimestamp = System.currentTimeMillis() / 1000;

        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Downloads._ID, nodeId);
        values.put(PelladexProviderContract.Downloads.COLUMN_CREATED_AT, createTimestamp);
        values.put(PelladexProviderContract.Downloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.CREATED);
        // Byte counts and error code start as null until the download starts or fails.
        values.putNull(PelladexProviderContract.Downloads.COLUMN_BYTES_READ);
        values.putNull(PelladexProviderContract.Downloads.COLUMN_BYTES_TOTAL);
        values.putNull(PelladexProviderContract.Downloads.COLUMN_ERROR_CODE);

        mApplication.getContentResolver().insert(PelladexProviderContract.Downloads.CONTENT_URI, values);
    }

    private void updateDownloadsTable(long nodeId, int status) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Downloads.COLUMN_STATUS, status);

        Uri uri = PelladexProviderContract.Downloads.buildUri(nodeId);
        mApplication.getContentResolver().update(uri, values, null, null);
    }

    private void updateDownloadsTable(long nodeId, int status, long readBytes, long totalBytes) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Downloads.COLUMN_STATUS, status);
        values.put(PelladexProviderContract.Downloads.COLUMN_BYTES_READ, readBytes);
        values.put(PelladexProviderContract.Downloads.COLUMN_BYTES_TOTAL, totalBytes);

        Uri uri = PelladexProviderContract.Downloads.buildUri(nodeId);
        mApplication.getContentResolver().update(uri, values, null, null);
    }

    private void updateDownloadsTable(long nodeId, @NonNull PelladexResponseCode code) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Downloads.COLUMN_STATUS, PelladexConstants.DownloadStatus.FAILED);
        values.put(PelladexProviderContract.Downloads.COLUMN_ERROR_CODE, code.getNumber());

        Uri uri = PelladexProviderContract.Downloads.buildUri(nodeId);
        mApplication.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Mirrors the download status on the node's own row, which checkIsFileEncrypted and
     * updateFilesTable also read.
     */
    private void updateNodesTable(long nodeId, int status) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Nodes.COLUMN_DOWNLOAD_STATUS, status);

        Uri uri = PelladexProviderContract.Nodes.buildUri(nodeId);
        mApplication.getContentResolver().update(uri, values, null, null);
    }

    private void updateFilesTable(long nodeId) {
        // These defaults are written when the node row can't be read.
        String path = "";
        String name = "";
        String extension = "";
        long serverVersion = 0;
        String hash = "";

        Cursor cursor = mApplication.getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_ALL,
                null, null, null
        );
        if (cursor != null && cursor.moveToNext()) {
            // Column indices 9, 2, 3, 6 and 10 refer to PROJECTION_ALL. If the node row is
            // missing, the new entry is written with empty strings and version 0.
            path = cursor.getString(9);

            name = cursor.getString(2);

            extension = cursor.getString(3);

            serverVersion = cursor.getLong(6);

            hash = cursor.getString(10);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Create new file entry
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Files._ID, nodeId);
        values.put(PelladexProviderContract.Files.COLUMN_PATH, path);
        values.put(PelladexProviderContract.Files.COLUMN_NAME, name);
        values.put(PelladexProviderContract.Files.COLUMN_EXTENSION, extension);
        values.put(PelladexProviderContract.Files.COLUMN_SERVER_VERSION, serverVersion);
        values.put(PelladexProviderContract.Files.COLUMN_HASH, hash);

        // Delete the current file entry
        mApplication.getContentResolver().delete(PelladexProviderContract.Files.buildUri(nodeId), null, null);
        // The first delete removes the row with this node id; this one also removes entries for
        // the same path, name and extension under other ids. Both run before the insert, so the
        // new entry is not removed again and only one entry per location remains.
        mApplication.getContentResolver().delete(
                PelladexProviderContract.Files.CONTENT_URI,
                "path = ? AND name = ? AND extension = ?",
                new String[]{path, name, extension}
        );
        // Add the new file entry
        mApplication.getContentResolver().insert(PelladexProviderContract.Files.CONTENT_URI, values);
    }

}
