/*
 * Serves the single SQLite table creditcard in creditcard.db under the authority
 * com.melnerio.bellamy.blereader.providers.creditcard. The static UriMatcher maps item to code 1
 * (the whole table), item/# to code 2 (one row by _id) and pos/# to code 3 (one row by position,
 * query only). Each CRUD method switches on that code and rejects anything else with
 * IllegalArgumentException. onCreate sets the resolver and helper that every other method uses.
 * Writes notify observers on the URI they touched, query cursors watch theirs, and call returns
 * the row count in a Bundle.
 */
package com.melnerio.bellamy.blereader.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class CreditCardContentProvider extends ContentProvider {

    private ContentResolver resolver = null;
    private CreditCardDbHelper dbHelper = null;

    /**
     * Creates the table on first open. On a version upgrade it drops and recreates the table, so
     * all stored rows are lost.
     */
    private static class CreditCardDbHelper extends SQLiteOpenHelper {
        public CreditCardDbHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row.
            db.execSQL("create table creditcard (_id integer primary key autoincrement, " +
                    "_appId text, " +
                    "_appName text, " +
                    "_appIcon text, " +
                    "_appIconBmp blob, " +
                    "_appDesc text, " +
                    "_appProviderName text, " +
                    "_appStatus text, " +
                    "_mPanId text, " +
                    "_mPan text, " +
                    "_sPan text, " +
                    "_cardType text, " +
                    "_callCenterNumber text, " +
                    "_email text, " +
                    "_website text, " +
                    "_apkIcon text, " +
                    "_apkIconBmp blob, " +
                    "_apkName text, " +
                    "_apkPackageName text, " +
                    "_apkDownloadUrl text, " +
                    "_apkSign text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops before recreating, because onCreate's plain create table would fail if the
            // table still existed.
            db.execSQL("DROP TABLE IF EXISTS creditcard");
            onCreate(db);
        }


    }


    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Identity map of every column, set as the projection map in query. A null projection selects
     * all of these columns, and SQLiteQueryBuilder rejects a requested column that is not listed
     * here.
     */
    private static final HashMap<String, String> columnProjectionMap = new HashMap<String, String>();

    /**
     * The key under which call returns the count.
     */
    private static final String KEY_ITEM_COUNT = "KEY_ITEM_COUNT";
    private static final String LOG_TAG = "CreditCardContentProvider";

    static {
        uriMatcher.addURI("com.melnerio.bellamy.blereader.providers.creditcard", "item", 1);
        uriMatcher.addURI("com.melnerio.bellamy.blereader.providers.creditcard", "item/#", 2);
        uriMatcher.addURI("com.melnerio.bellamy.blereader.providers.creditcard", "pos/#", 3);

        columnProjectionMap.put("_id", "_id");
        columnProjectionMap.put("_appId", "_appId");
        columnProjectionMap.put("_appName", "_appName");
        columnProjectionMap.put("_appIcon", "_appIcon");
        columnProjectionMap.put("_appIconBmp", "_appIconBmp");
        columnProjectionMap.put("_appDesc", "_appDesc");
        columnProjectionMap.put("_appProviderName", "_appProviderName");
        columnProjectionMap.put("_appStatus", "_appStatus");
        columnProjectionMap.put("_mPanId", "_mPanId");
        columnProjectionMap.put("_mPan", "_mPan");
        columnProjectionMap.put("_sPan", "_sPan");
        columnProjectionMap.put("_cardType", "_cardType");
        columnProjectionMap.put("_callCenterNumber", "_callCenterNumber");
        columnProjectionMap.put("_email", "_email");
        columnProjectionMap.put("_website", "_website");
        columnProjectionMap.put("_apkIcon", "_apkIcon");
        columnProjectionMap.put("_apkIconBmp", "_apkIconBmp");
        columnProjectionMap.put("_apkName", "_apkName");
        columnProjectionMap.put("_apkPackageName", "_apkPackageName");
        columnProjectionMap.put("_apkDownloadUrl", "_apkDownloadUrl");
        columnProjectionMap.put("_apkSign", "_apkSign");
    }

    /**
     * If the count cursor has no row, the count stays 0. The cursor is closed after the Bundle is
     * built.
     */
    private Bundle getItemCount() {
        Log.v("CreditCardCP", "CreditCardContentProvider.getItemCount");
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from creditcard", null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ITEM_COUNT, count);

        cursor.close();

        return bundle;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.v("CreditCardCP", "CreditCardContentProvider.call: " + method);
        // Only METHOD_GET_ITEM_COUNT is recognised; any other name throws.
        if (method.equals("METHOD_GET_ITEM_COUNT")) {
            return getItemCount();
        } else {
            throw new IllegalArgumentException("Error method call: " + method);
        }
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = sqlDb.delete("creditcard", selection, selectionArgs);
                break;
            // The # pattern only matches digits, so segment 1 is a numeric _id. For example,
            // item/5 with selection "x=1" becomes "_id=5 and (x=1)", and selectionArgs still bind
            // only to the caller's part.
            case 2:
                String id = uri.getPathSegments().get(1);
                count = sqlDb.delete("creditcard", "_id=" + id + (!TextUtils.isEmpty(selection) ? " and (" +
                        selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        // Notifies on the given URI even when no row was deleted.
        resolver.notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The whole table is reported as a dir type; both single-row forms, by id and by position,
        // share the item type.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.melnerio.bellamy.blereader.providers.creditcard";
            case 2:
                return "vnd.android.cursor.item/vnd.com.melnerio.bellamy.blereader.providers.creditcard";
            case 3:
                return "vnd.android.cursor.item/vnd.com.melnerio.bellamy.blereader.providers.creditcard";
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI accepts inserts; item/# and pos/# throw.
        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();

        // "_id" as nullColumnHack lets an empty ContentValues insert a row with a NULL _id, which
        // SQLite then assigns. insert returns -1 on error.
        long rowId = sqlDb.insert("creditcard", "_id", values);
        if (rowId < 0) {
            throw new SQLiteException("Unable to insert " + values + " for " + uri);
        }

        // For example, rowId 7 gives .../item/7, which matches code 2 and is what CreditCardDao
        // parses the id from.
        Uri rItem = ContentUris.withAppendedId(uri, rowId);
        resolver.notifyChange(rItem, null);
        return rItem;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        resolver = context.getContentResolver();
        // Version 3; raising it triggers onUpgrade, which wipes the table.
        dbHelper = new CreditCardDbHelper(context, "creditcard.db", null, 3);
        Log.v("CreditCardCP", "CreditCards Content Provider Create");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("CreditCardCP", "CreditCardContentProvider.query: " + uri);
        SQLiteDatabase sqlDb = dbHelper.getReadableDatabase();
        String groupBy = null;
        String orderBy = null;
        String limit = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                builder.setTables("creditcard");
                builder.setProjectionMap(columnProjectionMap);
                break;
            case 2:
                // The id is fixed with appendWhere, and any caller selection is ANDed to it by the
                // builder.
                String id = uri.getPathSegments().get(1);
                builder.setTables("creditcard");
                builder.setProjectionMap(columnProjectionMap);
                builder.appendWhere("_id=" + id);
                break;
            // "pos, 1" skips pos rows in the chosen order and returns one. For example, pos/2 with
            // the default order returns the row with the third-lowest _id.
            case 3:
                String pos = uri.getPathSegments().get(1);
                builder.setTables("creditcard");
                builder.setProjectionMap(columnProjectionMap);
                limit = pos + ", 1";
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        // Without a sort order, rows come back by ascending _id, which also makes the pos offsets
        // repeatable.
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        } else {
            orderBy = "_id asc";
        }

        Cursor c = builder.query(sqlDb, projection, selection, selectionArgs, groupBy, null, orderBy, limit);

        // Lets the cursor's observers hear the notifyChange calls made by insert, update and
        // delete.
        c.setNotificationUri(resolver, uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Builds its where clause and notifies in the same way as delete, returning the number of
        // rows changed.
        SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = sqlDb.update("creditcard", values, selection, selectionArgs);
                break;
            case 2:
                String id = uri.getPathSegments().get(1);
                count = sqlDb.update("creditcard", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " and (" +
                        selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }

        resolver.notifyChange(uri, null);

        return count;
    }

}
