/*
 * Content URIs for CreditCardContentProvider: ITEM_URI addresses the table and item/<id> rows, and
 * POS_URI takes an appended position, such as pos/0, for reads by position.
 */
package com.melnerio.bellamy.blereader.providers;

import android.net.Uri;

public class CreditCardUris {

	public static final Uri ITEM_URI = Uri.parse("content://com.melnerio.bellamy.blereader.providers.creditcard/item");
    public static final Uri POS_URI = Uri.parse("content://com.melnerio.bellamy.blereader.providers.creditcard/pos");

}
