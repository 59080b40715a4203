/*
 * Callbacks that PlayerService runs for each registered listener, reporting controller changes,
 * track text and cover, download progress or cancellation, and playback errors.
 */
package com.pelladex.client.media;

import android.graphics.Bitmap;

import com.pelladex.rest.PelladexResponseCode;

/**
 * Callbacks from PlayerService to a bound screen.
 */
public interface AudioPlayerListener {
    void onUpdateController();

    void onMediaChanged(String title, String artistAlbum, Bitmap bitmap);

    void onReceivedInfo(String title, String artistAlbum, Bitmap bitmap);

    void onDownloadProgress(int progress);

    void onDownloadCanceled();

    void onError(PelladexResponseCode errorCode);
}
