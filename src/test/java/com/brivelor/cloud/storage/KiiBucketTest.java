/*
 * Robolectric tests of bucket queries through Kii.bucket against the server CloudStandIn starts
 * and useAsSite targets, whose "bds" bucket holds ten objects. They cover sorting both ways,
 * paging with setLimit and getNextQueryResult, range and equality clauses, error statuses arriving
 * as exceptions, and the callback form delivering its pages on the main thread.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class KiiBucketTest {

    private CloudStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = CloudStandIn.start();
        standIn.useAsSite();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Reads the gia_bang_so integer of each object in result order, so an ordering can be compared
     * as one string.
     */
    private static List<Integer> prices(KiiQueryResult<KiiObject> result) {
        List<Integer> prices = new ArrayList<Integer>();
        for (KiiObject object : result.getResult()) {
            prices.add(object.getInt("gia_bang_so"));
        }
        return prices;
    }

    @Test
    public void queryReturnsEveryObjectInTheOrderAsked() throws Exception {
        KiiQuery query = new KiiQuery();
        query.sortByAsc("gia_bang_so");
        KiiQueryResult<KiiObject> result = Kii.bucket("bds").query(query);
        // All ten come back in one page sorted ascending, so hasNext is false, and an absent field
        // reads as null.
        assertEquals("[350, 450, 800, 1000, 1800, 2500, 4200, 5000, 6500, 9000]",
                prices(result).toString());
        assertFalse(result.hasNext());
        assertEquals("12 Lê Duẩn, TP. Buôn Ma Thuột", result.getResult().get(0).getString("dia_chi"));
        assertNull(result.getResult().get(0).getString("no_such_field"));

        // Reusing the query with a descending sort puts the highest price, 9000, first.
        query.sortByDesc("gia_bang_so");
        assertEquals(9000, (int) prices(Kii.bucket("bds").query(query)).get(0));
    }

    @Test
    public void limitPagesThroughEveryObjectUntilTheLastPage() throws Exception {
        KiiQuery query = new KiiQuery();
        query.sortByAsc("_created");
        query.setLimit(3);
        KiiQueryResult<KiiObject> page = Kii.bucket("bds").query(query);
        List<Integer> sizes = new ArrayList<Integer>();
        sizes.add(page.getResult().size());
        // With limit 3, ten objects page as 3, 3, 3 and 1; the last page holds bds-10, the latest
        // by _created, and asking past it throws IllegalStateException.
        while (page.hasNext()) {
            page = page.getNextQueryResult();
            sizes.add(page.getResult().size());
        }
        assertEquals("[3, 3, 3, 1]", sizes.toString());
        assertEquals("bds-10", page.getResult().get(0).getString("_id"));
        try {
            page.getNextQueryResult();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void clausesOfTheCallerFilter() throws Exception {
        // lowerLimit is included by default and upperIncluded is false, so 1000 is kept and 5000
        // dropped: [1000, 1800, 2500, 4200].
        KiiQuery range = KiiQuery.create("{\"clause\":{\"type\":\"range\",\"field\":\"gia_bang_so\","
                + "\"lowerLimit\":1000,\"upperLimit\":5000,\"upperIncluded\":false},"
                + "\"orderBy\":\"gia_bang_so\",\"descending\":false}");
        assertEquals("[1000, 1800, 2500, 4200]", prices(Kii.bucket("bds").query(range)).toString());

        // Exactly one object has delete_flg 1, the one priced 2500.
        KiiQuery deleted = new KiiQuery(new KiiClause(
                new JSONObject("{\"type\":\"eq\",\"field\":\"delete_flg\",\"value\":1}")));
        assertEquals("[2500]", prices(Kii.bucket("bds").query(deleted)).toString());
    }

    @Test
    public void errorStatusesArriveAsTheirExceptions() throws Exception {
        try {
            // An unknown bucket arrives as NotFoundException, and a near clause with no fields as
            // BadRequestException.
            Kii.bucket("no_such_bucket").query(new KiiQuery());
            fail();
        } catch (NotFoundException expected) {
        }
        try {
            Kii.bucket("bds").query(KiiQuery.create("{\"clause\":{\"type\":\"near\"}}"));
            fail();
        } catch (BadRequestException expected) {
        }
    }

    @Test
    public void callbackQueryCompletesOnTheMainThreadAndPages() throws Exception {
        final AtomicReference<KiiQueryResult<KiiObject>> page = new AtomicReference<KiiQueryResult<KiiObject>>();
        final List<Thread> threads = new ArrayList<Thread>();
        KiiQueryCallBack<KiiObject> callback = new KiiQueryCallBack<KiiObject>() {
            @Override
            public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception exception) {
                // Records the thread each completion runs on, so the second page's thread can be
                // checked.
                threads.add(Thread.currentThread());
                page.set(result);
            }
        };
        KiiQuery query = new KiiQuery();
        query.setLimit(6);
        // Limit 6 over ten objects gives a first page of 6 and a second of 4.
        Kii.bucket("bds").query(callback, query);
        awaitResult(page);
        assertEquals(6, page.get().getResult().size());

        // Clearing the reference first makes awaitResult wait for the second page rather than
        // return at once.
        KiiQueryResult<KiiObject> first = page.getAndSet(null);
        first.getNextQueryResult(callback);
        awaitResult(page);
        assertEquals(4, page.get().getResult().size());
        assertEquals(Looper.getMainLooper().getThread(), threads.get(1));
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time so
     * callbacks posted to it run, and fails if nothing arrived.
     */
    private static void awaitResult(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 200 && ref.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ref.get() != null);
    }
}
