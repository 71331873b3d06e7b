package com.melterio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosandroProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri, String selection) {
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void onlineOrdersWorkOnAFreshDatabase() {
        ContentValues order = new ContentValues();
        order.put("fldID", 77);
        order.put("fldStatus", 0);
        Uri orderUri = resolver.insert(PosandroBase.OnlineOrder.CONTENT_URI, order);
        ContentValues line = new ContentValues();
        line.put("fldOrderID", ContentUris.parseId(orderUri));
        line.put("fldItem", "Latte");
        resolver.insert(PosandroBase.OnlineOrderLine.CONTENT_URI, line);
        assertEquals(1, count(PosandroBase.OnlineOrder.CONTENT_URI, "fldID=77"));
        assertEquals(1, count(PosandroBase.OnlineOrderLine.CONTENT_URI, null));
    }

    @Test
    public void auditRowUpdateReachesTheAuditTable() {
        ContentValues audit = new ContentValues();
        audit.put("fldAction", "Void");
        Uri auditUri = resolver.insert(PosandroBase.Audit.CONTENT_URI, audit);
        ContentValues sent = new ContentValues();
        sent.put("fldSent", 1);
        assertEquals(1, resolver.update(auditUri, sent, null, null));
        assertEquals(1, count(PosandroBase.Audit.CONTENT_URI, "fldSent=1"));
    }
}
