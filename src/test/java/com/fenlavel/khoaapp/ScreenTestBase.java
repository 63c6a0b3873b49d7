package com.fenlavel.khoaapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlavel.khoaapp.adapters.BDSCardArrayAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.CloudStandIn;

/**
 * Base of the screen tests: the stand-in serves the sample listings during each test, and the
 * helpers wait for the screens' worker threads, which post their results to the main looper.
 */
public abstract class ScreenTestBase {

    protected CloudStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = CloudStandIn.start();
        standIn.useAsSite();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Builds the screen and waits until its loader has dismissed the progress dialog. */
    protected static <T extends Activity> T load(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        long end = System.currentTimeMillis() + 10000;
        while (progress.isShowing()) {
            assertTrue("load timed out", System.currentTimeMillis() < end);
            idle();
        }
        idle();
        return activity;
    }

    protected static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Waits until the image view has been given its image. */
    protected static void awaitImage(ImageView imageView) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (imageView.getDrawable() == null) {
            assertTrue("image timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The ids of the listings whose cards the screen shows, in order. */
    protected static List<String> shownIds(Activity activity) {
        BDSCardArrayAdapter adapter = cards(activity);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItem(i).getBds().getKiiId());
        }
        return ids;
    }

    protected static BDSCardArrayAdapter cards(Activity activity) {
        ListView listView = activity.findViewById(R.id.album_card_list);
        return (BDSCardArrayAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                .getWrappedAdapter();
    }

    /** Taps the card at index (the list's header comes first) and returns the started intent. */
    protected static Intent tapCard(Activity activity, int index) throws Exception {
        idle();
        ListView listView = activity.findViewById(R.id.album_card_list);
        int position = index + 1;
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        listView.performItemClick(row, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }
}
