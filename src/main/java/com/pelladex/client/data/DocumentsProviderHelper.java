package com.pelladex.client.data;

import android.content.Context;
import android.provider.DocumentsContract;

/**
 * Names and notifications of the documents provider (PelladexDocumentsProvider).
 */
public class DocumentsProviderHelper {

    public static final String AUTHORITY = "com.roedlcloud.rdox.documents";

    // Private constructor
    private DocumentsProviderHelper() { }

    /**
     * Makes the system file picker query the roots again, e.g. after a login or logout.
     */
    public static void notifyRootChange(Context context) {
        context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null);
    }

}
