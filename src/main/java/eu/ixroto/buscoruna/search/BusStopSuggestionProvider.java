/*
 * Read-only content provider whose queries all come from BusDatabase.searchSuggestions; inserts,
 * updates, deletes and getType throw UnsupportedOperationException.
 */
package eu.ixroto.buscoruna.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import eu.ixroto.buscoruna.BusDatabase;

public class BusStopSuggestionProvider extends ContentProvider {

    private BusDatabase database;

    /**
     * Takes the shared database instance, and returning true marks the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        this.database = BusDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only selectionArgs reach the database; uri, projection, selection and sortOrder are ignored,
     * so every URI gives the same suggestions for the same arguments.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.searchSuggestions(selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
