// Stand-in for Firebase's start-up provider (the library can't be had here): declared in the
// manifest, it is created when the app starts and keeps the application context for Firebase
// storage. The messaging service stand-in hands the context on as well, as it starts.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {
    private static volatile Context appContext;

    /** The application context, or null when the provider was not started. */
    public static Context appContext() {
        return appContext;
    }

    /** Keeps the application context of context. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public boolean onCreate() {
        init(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
