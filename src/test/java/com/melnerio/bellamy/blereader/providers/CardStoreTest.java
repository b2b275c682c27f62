/*
 * These Robolectric tests drive the card content provider through CreditCardDao and a
 * ContentResolver, covering insert, listing order, the stored icon, lookup by app id, deletion
 * results, the item count reached through call(), position URIs, MIME types and the rejected
 * insert. The size checks assume the store is empty when each test begins. The first test also
 * ends by emptying it.
 */
package com.melnerio.bellamy.blereader.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The card store behind CreditCardContentProvider, through CreditCardDao.
 */
@RunWith(RobolectricTestRunner.class)
public class CardStoreTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a card that differs from the others only by its app id. The 0 passed as id is not
     * what is read back: listed cards are expected to carry the id that insertCard returned.
     */
    private static CardInfo card(String appId) {
        return new CardInfo(0, appId, "name", "icon", "desc", "provider", "status", "mpanid", "mpan",
                "6222021234567890128", "0", "95588", "mail", "site", "apkIcon", "apk", "pkg", "url", "sign");
    }

    @Test
    public void cardsAreStoredListedNewestFirstAndDeleted() {
        CardInfo first = card("A1");
        // Only the first card gets a bitmap, so the listing checks both paths: a stored 4x4 icon
        // comes back with its width, and a card stored without one comes back with null.
        first.setAppIconBmp(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        long firstId = CreditCardDao.insertCard(resolver, first);
        long secondId = CreditCardDao.insertCard(resolver, card("A2"));

        // The listing is newest first, so the card inserted second ("A2") sits at index 0 and "A1"
        // at index 1.
        ArrayList<CardInfo> cards = CreditCardDao.queryAllCards(resolver);
        assertEquals(2, cards.size());
        assertEquals("A2", cards.get(0).getAppId());
        assertEquals(secondId, cards.get(0).getId());
        // "95588" is the value card() passes for every card, so this checks that an ordinary text
        // column survives the round trip.
        assertEquals("95588", cards.get(1).getCallCenterNumber());
        assertEquals(4, cards.get(1).getAppIconBmp().getWidth());
        assertNull(cards.get(0).getAppIconBmp());
        // hasCard matches on the app id, not the row id: "A3" was never inserted.
        assertTrue(CreditCardDao.hasCard(resolver, "A1"));
        assertFalse(CreditCardDao.hasCard(resolver, "A3"));
        // Counting leaves a cursor that is open meanwhile readable.
        try (Cursor open = resolver.query(CreditCardUris.ITEM_URI, null, null, null, null)) {
            // The count comes from the provider's call() under a method-name string and is read
            // back from the result Bundle under a key string. The cursor opened just before must
            // still report 2 afterwards.
            assertEquals(2, resolver.call(CreditCardUris.ITEM_URI, "METHOD_GET_ITEM_COUNT", null, null)
                    .getInt("KEY_ITEM_COUNT"));
            assertEquals(2, open.getCount());
        }

        // insertCard gives a long, but deleteCard takes an int. Deleting reports true only when a
        // row went away, so a second delete of the same id gives false.
        assertTrue(CreditCardDao.deleteCard(resolver, (int) firstId));
        assertFalse(CreditCardDao.deleteCard(resolver, (int) firstId));
        // The first call removes the remaining "A2" row and reports true. On the now empty store
        // the second call reports false.
        assertTrue(CreditCardDao.deleteAllCards(resolver));
        assertFalse(CreditCardDao.deleteAllCards(resolver));
        assertEquals(0, CreditCardDao.queryAllCards(resolver).size());
    }

    @Test
    public void positionsAndTypesFollowTheUris() {
        CreditCardDao.insertCard(resolver, card("A1"));
        CreditCardDao.insertCard(resolver, card("A2"));
        // Positions follow insertion order, unlike the newest-first listing: position 1 is "A2",
        // the second card inserted. The projection asks for "_appId" alone, so it is column 0.
        try (Cursor second = resolver.query(Uri.withAppendedPath(CreditCardUris.POS_URI, "1"),
                new String[] {"_appId"}, null, null, null)) {
            assertTrue(second.moveToFirst());
            assertEquals("A2", second.getString(0));
            assertEquals(1, second.getCount());
        }
        // A position past the last row gives an empty cursor rather than an error.
        try (Cursor past = resolver.query(Uri.withAppendedPath(CreditCardUris.POS_URI, "5"), null, null, null, null)) {
            assertEquals(0, past.getCount());
        }
        // The collection URI reports the "dir" MIME type, and a position URI reports the "item"
        // type.
        assertEquals("vnd.android.cursor.dir/vnd.com.melnerio.bellamy.blereader.providers.creditcard",
                resolver.getType(CreditCardUris.ITEM_URI));
        assertEquals("vnd.android.cursor.item/vnd.com.melnerio.bellamy.blereader.providers.creditcard",
                resolver.getType(Uri.withAppendedPath(CreditCardUris.POS_URI, "0")));
        try {
            // The AssertionError is not an IllegalArgumentException, so the catch below does not
            // swallow it if the insert is accepted.
            resolver.insert(Uri.withAppendedPath(CreditCardUris.ITEM_URI, "3"), null);
            throw new AssertionError("insert on an item URI was accepted");
        } catch (IllegalArgumentException expected) {
            // only the collection URI takes inserts
        }
    }
}
