/*
 * Makes the local favorite flags match the server. refresh asks the server for all nodes marked as
 * favorites and reads the ids of local nodes with is_favorite = 1 through the content resolver,
 * then works out the difference in both directions. Ids found only locally are cleared in one
 * provider batch, and ids found only on the server are then set in a second batch. Network, API
 * and provider failures all surface as NodeSyncException with node id 0, which NodeSyncService
 * turns into a failure broadcast.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Makes the local is_favorite flags match the set of nodes the server reports as
 * favorites.
 */
@SuppressLint("DefaultLocale")
public class RefreshFavoritesTask {

    private static final String LOG_TAG = RefreshFavoritesTask.class.getSimpleName();

    private PelladexService mService;
    private PelladexApplication mApplication;

    public RefreshFavoritesTask(PelladexApplication application) {
        mApplication = application;
        mService = mApplication.getPelladexService();
    }

    public void refresh() throws InterruptedException, NodeSyncException {
        Log.d(LOG_TAG, "Started favorites refresh.");

        // Get server state
        List<Long> serverFavoriteIds = getServerFavoriteIds();

        // Get local state
        List<Long> localFavoriteIds = getLocalFavoriteIds();

        // Update removed nodes
        List<Long> removedFavoriteIds = new ArrayList<>();
        // Example: local [1, 2] and server [2, 3] give removed [1] here and added [3] below; ids
        // present on both sides are left alone. Each contains call scans the whole list.
        for (Long id : localFavoriteIds) {
            if (!serverFavoriteIds.contains(id)) {
                removedFavoriteIds.add(id);
            }
        }
        // Called even when the list is empty, in which case an empty batch is applied.
        updateNodes(removedFavoriteIds, false);

        // Update added nodes
        List<Long> addedFavoriteIds = new ArrayList<>();
        for (Long id: serverFavoriteIds) {
            if (!localFavoriteIds.contains(id)) {
                addedFavoriteIds.add(id);
            }
        }
        updateNodes(addedFavoriteIds, true);

        Log.d(LOG_TAG, "Finished favorites refresh.");
    }

    private List<Long> getServerFavoriteIds() throws InterruptedException, NodeSyncException {

        // Prepare request params
        String authToken = mApplication.getAuthToken();

        // Perform request
        String filterString = "isFavorite:eq:true";
        // A search matching any name with the favorite filter; only the ids of the returned items
        // are kept.
        Call<NodeList> call = mService.searchNodes(authToken, "*", 0L, -1, filterString,
                null, null);
        Response<NodeList> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Server communication failed at query of favorites!");
            throw new NodeSyncException("Server communication error!", 0,
                    PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        // Check response
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseNodesQueryError(response);
            Log.e(LOG_TAG, String.format("Query of favorites failed with '%d'!", code.getNumber()));
            // Node id 0 because the failure concerns the whole favorites query.
            throw new NodeSyncException(String.format("API error '%d'!", response.code()), 0, code);
        }

        // Convert node list
        List<Long> ids = new ArrayList<>();
        for (Node node : response.body().items) {
            ids.add(node.id);
        }
        return ids;
    }

    private List<Long> getLocalFavoriteIds() {
        // Query local favorites
        ContentResolver resolver = mApplication.getContentResolver();
        // A null cursor is treated as having no local favorites.
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_ALL,
                "is_favorite = 1", null, null, null);

        // Process favorites
        List<Long> ids = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            // Takes the first projected column as the node id, the same id that updateNodes later
            // passes to buildUri.
            ids.add(cursor.getLong(0));
        }

        // Cleanup
        if (cursor != null) {
            cursor.close();
        }

        return ids;
    }

    /**
     * Builds one update per id, setting the flag to 1 or 0, and applies them together in a single
     * batch call. A failure in the batch becomes a database-error NodeSyncException.
     */
    private void updateNodes(List<Long> ids, boolean isFavorite) throws NodeSyncException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Long id : ids) {
            ContentProviderOperation.Builder builder;
            builder = ContentProviderOperation.newUpdate(PelladexProviderContract.Nodes.buildUri(id));
            builder.withValue(PelladexProviderContract.Nodes.COLUMN_IS_FAVORITE, isFavorite ? 1 : 0);
            ops.add(builder.build());
        }
        try {
            // Authority must match the provider behind PelladexProviderContract.Nodes, or the batch
            // fails.
            mApplication.getContentResolver().applyBatch(PelladexProviderContract.CONTENT_AUTHORITY,
                    ops);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, "Database update failed at favorites refresh!", e);
            throw new NodeSyncException("Database error!", 0,
                    PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }


}
