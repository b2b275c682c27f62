/*
 * Static helpers that turn CardInfo objects into provider rows and back, going through a
 * ContentResolver to CreditCardUris.ITEM_URI instead of opening the database. insertCard writes
 * one card, with icons stored as PNG bytes through DialogUtil, and returns the new _id.
 * queryAllCards reads every row. deleteAllCards and hasCard both start from queryAllCards, so each
 * one loads the whole table, decoded bitmaps included.
 */
package com.melnerio.bellamy.blereader.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melnerio.bellamy.blereader.util.DialogUtil;

import java.util.ArrayList;
import java.util.Collections;

public class CreditCardDao {

    /**
     * A null icon bitmap leaves its blob column out, so that column stays NULL in the new row.
     */
    public static long insertCard(ContentResolver resolver, CardInfo card) {

        ContentValues cardValue = new ContentValues();

        cardValue.put("_appId", card.getAppId());
        cardValue.put("_appName", card.getAppName());
        cardValue.put("_appIcon", card.getAppIcon());
        if (card.getAppIconBmp() != null) {
            cardValue.put("_appIconBmp", DialogUtil.bitmapToPng(card.getAppIconBmp()));
        }

        cardValue.put("_appDesc", card.getAppDesc());
        cardValue.put("_appProviderName", card.getAppProviderName());
        cardValue.put("_appStatus", card.getAppStatus());
        cardValue.put("_mPanId", card.getMPanId());
        cardValue.put("_mPan", card.getMPan());
        cardValue.put("_sPan", card.getSPan());
        cardValue.put("_cardType", card.getCardType());
        cardValue.put("_callCenterNumber", card.getCallCenterNumber());
        cardValue.put("_email", card.getEmail());
        cardValue.put("_website", card.getWebsite());

        cardValue.put("_apkIcon", card.getApkIcon());
        if (card.getApkIconBmp() != null) {
            cardValue.put("_apkIconBmp", DialogUtil.bitmapToPng(card.getApkIconBmp()));
        }

        cardValue.put("_apkName", card.getApkName());
        cardValue.put("_apkPackageName", card.getApkPackageName());
        cardValue.put("_apkDownloadUrl", card.getApkDownloadUrl());
        cardValue.put("_apkSign", card.getApkSign());

        // The provider returns item/<id>, so path segment 1 is the new _id; for example,
        // .../item/12 gives 12. Integer.valueOf limits it to int range before widening to long.
        Uri uri = resolver.insert(CreditCardUris.ITEM_URI, cardValue);

        return Integer.valueOf(uri.getPathSegments().get(1));

    }

    /**
     * Deletes one row at a time through item/<id>. Returns true when at least one card was listed,
     * counting delete attempts rather than rows the provider reported removed. Returns false for
     * an empty table or a null query result.
     */
    public static boolean deleteAllCards(ContentResolver resolver) {
        ArrayList<CardInfo> infoList = queryAllCards(resolver);
        int count = 0;
        if (infoList != null) {
            for (int i = 0; i < infoList.size(); i++) {
                CardInfo info = infoList.get(i);
                Uri rItem = ContentUris.withAppendedId(CreditCardUris.ITEM_URI, info.getId());
                resolver.delete(rItem, null, null);
                count++;
            }
        }
        return count > 0;
    }

    /**
     * True only when the provider reports at least one row deleted for that _id.
     */
    public static boolean deleteCard(ContentResolver resolver, int id) {
        Uri rItem = ContentUris.withAppendedId(CreditCardUris.ITEM_URI, id);
        int count = resolver.delete(rItem, null, null);
        return count > 0;
    }

    /**
     * A linear scan of all cards. Returns false when the query result is null or no card's appId
     * equals the argument.
     */
    public static boolean hasCard(ContentResolver resolver, String appId) {
        ArrayList<CardInfo> infoList = queryAllCards(resolver);
        if (infoList != null) {
            for (int i = 0; i < infoList.size(); i++) {
                if (infoList.get(i).getAppId().equals(appId)) {
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    public static ArrayList<CardInfo> queryAllCards(ContentResolver resolver) {
        ArrayList<CardInfo> infoList = new ArrayList<>();
        // This order must match the ++i reads below: index 0 is _id and index 20 is _apkSign.
        String[] columns = new String[]{"_id",
                "_appId",
                "_appName",
                "_appIcon",
                "_appIconBmp",
                "_appDesc",
                "_appProviderName",
                "_appStatus",
                "_mPanId",
                "_mPan",
                "_sPan",
                "_cardType",
                "_callCenterNumber",
                "_email",
                "_website",
                "_apkIcon",
                "_apkIconBmp",
                "_apkName",
                "_apkPackageName",
                "_apkDownloadUrl",
                "_apkSign"
        };
        Cursor cursor = resolver.query(CreditCardUris.ITEM_URI, columns, null, null, "_id asc");
        // A null cursor gives null, not an empty list, so callers must check for it as
        // deleteAllCards and hasCard do.
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            do {
                CardInfo card;
                // Starting at -1 makes the first ++i read column 0.
                int i = -1;
                int _id = cursor.getInt(++i);
                String _appId = cursor.getString(++i);
                String _appName = cursor.getString(++i);
                String _appIcon = cursor.getString(++i);
                Bitmap _appIconBmp = DialogUtil.decodeBitmap(cursor.getBlob(++i));
                String _appDesc = cursor.getString(++i);
                String _appProviderName = cursor.getString(++i);
                String _appStatus = cursor.getString(++i);
                String _mPanId = cursor.getString(++i);
                String _mPan = cursor.getString(++i);
                String _sPan = cursor.getString(++i);
                String _cardType = cursor.getString(++i);
                String _callCenterNumber = cursor.getString(++i);
                String _email = cursor.getString(++i);
                String _website = cursor.getString(++i);
                String _apkIcon = cursor.getString(++i);
                Bitmap _apkIconBmp = DialogUtil.decodeBitmap(cursor.getBlob(++i));
                String _apkName = cursor.getString(++i);
                String _apkPackageName = cursor.getString(++i);
                String _apkDownloadUrl = cursor.getString(++i);
                String _apkSign = cursor.getString(++i);
                // The constructor takes no bitmaps, so both icons are set separately afterwards.
                card = new CardInfo(_id, _appId, _appName, _appIcon, _appDesc, _appProviderName, _appStatus, _mPanId, _mPan, _sPan,
                        _cardType, _callCenterNumber, _email, _website, _apkIcon, _apkName, _apkPackageName, _apkDownloadUrl, _apkSign);
                card.setAppIconBmp(_appIconBmp);
                card.setApkIconBmp(_apkIconBmp);
                infoList.add(card);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The query sorted by ascending _id, so after reversing, ids 1, 2, 3 come back as 3, 2, 1.
        Collections.reverse(infoList); //反转集合，从大到小。
        return infoList;
    }

}
