/*
 * Checks the detail screen end to end: it loads the list for the 500–1000 price band, taps its
 * first card, and builds the detail from the intent that the tap starts. It then checks the shown
 * fields, the image pager and its indicator, the contact dialog's dial intent and the share
 * intent. Last, it checks that destroying the screen ends the pager's timer thread; that thread is
 * found by comparing the live threads with a snapshot taken before the detail existed.
 */
package com.fenlavel.khoaapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenlavel.khoaapp.R;
import com.fenlavel.khoaapp.ScreenTestBase;

import java.util.Set;

import me.relex.circleindicator.CircleIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BDSDetailActivityTest extends ScreenTestBase {

    /**
     * Casts without checking, so an id that is not a TextView fails with ClassCastException.
     */
    private static String text(BDSDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * A6, A7 and A8 on the detail: the tapped listing's fields and image pager, its own contact to
     * dial, and its text to share.
     */
    @Test
    public void detailShowsListingContactAndShare() throws Exception {
        Intent intent = new Intent().putExtra("MIN_PRICE", 500).putExtra("MAX_PRICE", 1000);
        BDSListActivity list = load(BDSListActivity.class, intent);
        // Threads alive before the detail is built; any Timer- thread already here belongs to
        // something else and must not be picked below.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        // The controller is kept, not just the activity, so the test can drive pause, stop and
        // destroy at the end.
        ActivityController<BDSDetailActivity> screen = Robolectric.buildActivity(BDSDetailActivity.class,
                tapCard(list, 0)).setup();
        BDSDetailActivity detail = screen.get();

        // Every expected value starts with a space, which is part of the text the screen sets.
        assertEquals(" 800 triệu", text(detail, R.id.priceTextView));
        assertEquals(" 90 m²", text(detail, R.id.areaTextView));
        assertEquals(" 8 Phan Bội Châu, TP. Buôn Ma Thuột", text(detail, R.id.addressTextView));
        assertEquals(" Nhà số 3, đường rộng, gần chợ và trường học.", text(detail, R.id.descriptionTextView));
        assertEquals(" Sổ hồng", text(detail, R.id.lawTextView));
        assertEquals(" Nam", text(detail, R.id.directionTextView));
        ViewPager pager = detail.findViewById(R.id.pager);
        // The pager has three pages, and the indicator draws one child per page, so it also has
        // three.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((CircleIndicator) detail.findViewById(R.id.indicator)).getChildCount());
        // Fails after 10 seconds if the first page's image never arrives.
        awaitImage((ImageView) pager.getChildAt(0));

        // The fab opens the contact dialog, which is now the latest dialog rather than the earlier
        // progress dialog.
        detail.findViewById(R.id.fab).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals("Người bán 3",
                ((TextView) contact.findViewById(R.id.contactNameTextView)).getText().toString());
        contact.findViewById(R.id.dialogCallButton).performClick();
        assertEquals("tel:0900000103", shadowOf(detail).getNextStartedActivity().getDataString());

        shadowOf(detail).clickMenuItem(R.id.action_bds_detail_share);
        // The started intent carries the send intent in its EXTRA_INTENT extra, so the test
        // unwraps it before checking the action and text.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("ID: bds-03\n"));

        // closing the screen ends its pager timer's thread
        Thread timer = null;
        // Keeps the last Timer- thread that was not in the earlier snapshot, which is the one
        // started while the detail was built.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !running.contains(thread)) {
                timer = thread;
            }
        }
        screen.pause().stop().destroy();
        // Waits at most two seconds, so a timer that survives destroy fails the assertion below
        // rather than hanging the test.
        timer.join(2000);
        assertFalse(timer.isAlive());
    }
}
