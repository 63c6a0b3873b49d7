/*
 * Robolectric tests of the listing app's home and list screens against the inherited standIn
 * server. They cover listings loading into cards, band buttons, search and the price filter
 * narrowing those cards, taps opening details, and the behaviour of the dialogs, the drawer and
 * Back. Each test loads a screen through inherited helpers, acts on views by id, and compares
 * shown listing ids, titles, texts and the intents an action starts; Robolectric records these
 * intents instead of launching them. Two tests take away the network or the server to check that a
 * screen ends its load empty, and one destroys screens mid-load.
 */
package com.fenlavel.khoaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenlavel.khoaapp.activities.BDSDetailActivity;
import com.fenlavel.khoaapp.activities.BDSListActivity;
import com.fenlavel.khoaapp.modal.BDS;
import com.fenlavel.khoaapp.utils.AppPreference;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTestBase {

    /**
     * Casts the view found by id to TextView, so a missing id fails with NullPointerException and
     * a view without text fails with ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A1: the top listings that are not deleted, in BDSComparator order, one bound card each. */
    @Test
    public void homeShowsTopListingsNewestFirst() throws Exception {
        MainActivity home = load(MainActivity.class, null);

        assertEquals("An nhà đất BMT", home.getTitle().toString());
        // Four cards, while the all-listings band holds nine, so home shows only the top slice of
        // the sorted listings.
        assertEquals(Arrays.asList("bds-09", "bds-07", "bds-03", "bds-01"), shownIds(home));
        // Child 1 is the second card, bds-07, whose bound fields are checked below.
        View row = ((ListView) home.findViewById(R.id.album_card_list)).getChildAt(1);
        assertEquals("Địa chỉ: 19 Hà Huy Tập, TP. Buôn Ma Thuột", text(row, R.id.cardAddressTextView));
        assertEquals("Diện tích: 120 m²", text(row, R.id.cardAreaTextView));
        assertEquals("Giá: 1,8 tỷ", text(row, R.id.cardPriceTextView));
        assertEquals("Hướng: Nam", text(row, R.id.cardDirectionTextView));
        // The expected text is built with SimpleDateFormat in the JVM's default zone, so it
        // matches only if the card formats the same instant the same way.
        assertEquals("Ngày đăng: " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(1765238400000L)),
                text(row, R.id.cardPostDateTextView));
        awaitImage((ImageView) row.findViewById(R.id.cardImageView));
    }

    /** A2: with no network neither screen loads; both show the no-internet dialog, which OK closes. */
    @Test
    public void noNetworkShowsDialogOnBothScreens() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection to both screens
        // built below.
        shadowOf(manager).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, BDSListActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // getLatestDialog returns the most recently shown dialog, so each loop pass checks the
            // dialog of the screen it has just built.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.dialogOkButton).performClick();
            assertFalse(dialog.isShowing());
            // After OK the screen stays empty: no cards were loaded without a network.
            assertEquals(0, cards(activity).getCount());
        }
    }

    /** A1 with the server down: the load ends, with no cards. */
    @Test
    public void serverDownEndsTheLoadWithNoCards() throws Exception {
        // Stopping the inherited server before the load makes its query fail; the screen still
        // finishes loading, with zero cards.
        standIn.stop();
        assertEquals(0, cards(load(MainActivity.class, null)).getCount());
    }

    /**
     * Both screens hand their cards to the list on the main thread, and closing one mid-load drops
     * its dialog.
     */
    @Test
    public void loadTouchesTheListOnTheMainThreadAndCloseDropsTheDialog() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, BDSListActivity.class)) {
            ActivityController<? extends Activity> controller;
            synchronized (standIn) { // the stand-in answers the query after this block
                controller = Robolectric.buildActivity(screen).setup();
                Dialog progress = ShadowDialog.getLatestDialog();
                // Pausing, stopping and destroying the screen while the server is held closes the
                // progress dialog before any answer can arrive.
                controller.pause().stop().destroy();
                assertFalse(progress.isShowing());
            }
            // Joins every live thread named MagentoBackground, so the answered query has finished
            // before the card count is read.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("MagentoBackground")) {
                    thread.join();
                }
            }
            // The destroyed screen still shows zero cards after its query finished.
            assertEquals(0, cards(controller.get()).getCount());
            idle();
        }
    }

    /** A3: each home button opens the list of its band, under the band's title, sorted. */
    @Test
    public void bandButtonsListTheirBands() throws Exception {
        MainActivity home = load(MainActivity.class, null);
        // Each row holds a button id, the title expected on the list screen and the expected
        // listing ids in order; bds-04 and bds-10 each appear in two bands.
        Object[][] bands = {
                {R.id.allBdsButton, "Tất cả BDS", Arrays.asList("bds-09", "bds-07", "bds-03",
                        "bds-01", "bds-06", "bds-02", "bds-10", "bds-04", "bds-08")},
                {R.id.less500TrButton, "BDS từ 300-500tr", Arrays.asList("bds-01", "bds-02")},
                {R.id.less1TyButton, "BDS từ 500tr - 1 tỷ", Arrays.asList("bds-03", "bds-04")},
                {R.id.less3TyButton, "BDS từ 1 tỷ - 3 tỷ", Arrays.asList("bds-09", "bds-04")},
                {R.id.less5TyButton, "BDS từ 3 tỷ - 5 tỷ", Arrays.asList("bds-06", "bds-10")},
                {R.id.less7TyButton, "BDS từ 5 tỷ - 7 tỷ", Arrays.asList("bds-07", "bds-10")},
                {R.id.more7TyButton, "BDS trên 7 tỷ", Arrays.asList("bds-08")}};
        // Each click records a BDSListActivity intent on home, and the list screen is loaded with
        // that intent alone, so the intent has to carry the band.
        for (Object[] band : bands) {
            home.findViewById((Integer) band[0]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(BDSListActivity.class.getName(), intent.getComponent().getClassName());
            BDSListActivity list = load(BDSListActivity.class, intent);
            assertEquals(band[1], list.getTitle().toString());
            assertEquals(band[2], shownIds(list));
        }
    }

    /** A3 after a detail and Back: a band button opens its own band, not the one stored for a return. */
    @Test
    public void bandButtonAfterDetailOpensItsOwnBand() throws Exception {
        MainActivity home = load(MainActivity.class, null);
        // Card 0 is bds-09; its detail screen is built from the tap's intent and left with Back
        // before the band button is pressed.
        Robolectric.buildActivity(BDSDetailActivity.class, tapCard(home, 0)).setup().get().onBackPressed();

        home.findViewById(R.id.more7TyButton).performClick();
        BDSListActivity list = load(BDSListActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("BDS trên 7 tỷ", list.getTitle().toString());
        assertEquals(Arrays.asList("bds-08"), shownIds(list));
    }

    /** A4 (home) and A6: the search narrows the cards, and a tap opens the tapped card's listing. */
    @Test
    public void searchNarrowsHomeCards() throws Exception {
        MainActivity home = load(MainActivity.class, null);
        EditText search = home.findViewById(R.id.inputSearch);

        // Setting the text narrows the cards straight away, with no extra idle, to bds-07 alone.
        search.setText("TRẦN PHÚ");
        assertEquals(Arrays.asList("bds-07"), shownIds(home));
        Intent detail = tapCard(home, 0);
        assertEquals("bds-07", ((BDS) detail.getSerializableExtra("BDS_DETAIL")).getKiiId());
        // The stored index is 1, bds-07's position in the unfiltered home list, not its position 0
        // among the filtered cards.
        assertEquals(1, new AppPreference(home).getActiveBdsIndex());

        search.setText("");
        // Clearing the search restores all four home cards.
        assertEquals(4, cards(home).getCount());
    }

    /** A5: the menu item opens the price filter; its choice narrows the cards, a tap opens the right one. */
    @Test
    public void priceFilterNarrowsHomeCards() throws Exception {
        MainActivity home = load(MainActivity.class, null);

        shadowOf(home).clickMenuItem(R.id.action_bds_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // radioLess1 keeps bds-03 and bds-01, the two home listings that the band table places
        // below 1 tỷ.
        dialog.findViewById(R.id.radioLess1).performClick();
        dialog.findViewById(R.id.dialogBDSFilterButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("bds-03", "bds-01"), shownIds(home));
        Intent detail = tapCard(home, 0);
        assertEquals("bds-03", ((BDS) detail.getSerializableExtra("BDS_DETAIL")).getKiiId());
        // Index 2 is bds-03's place in the unfiltered list bds-09, bds-07, bds-03, bds-01.
        assertEquals(2, new AppPreference(home).getActiveBdsIndex());

        shadowOf(home).clickMenuItem(R.id.action_bds_filter);
        dialog = ShadowDialog.getLatestDialog();
        // The second choice replaces the first instead of narrowing further: bds-07, absent under
        // radioLess1, is the only card left.
        dialog.findViewById(R.id.radioMore3).performClick();
        dialog.findViewById(R.id.dialogBDSFilterButton).performClick();
        assertEquals(Arrays.asList("bds-07"), shownIds(home));
    }

    /** A7: the round button of home and list opens the contact; Call dials, Cancel closes. */
    @Test
    public void contactDialogDialsAndCloses() throws Exception {
        // Each row pairs a screen with the contact name its dialog is expected to show.
        Object[][] screens = {{MainActivity.class, "Nguyễn Văn An"}, {BDSListActivity.class, "Lê Minh Anh"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = load((Class<? extends Activity>) screen[0], null);
            activity.findViewById(R.id.fab).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(screen[1], text(dialog.getWindow().getDecorView(), R.id.contactNameTextView));
            dialog.findViewById(R.id.dialogCallButton).performClick();
            Intent call = shadowOf(activity).getNextStartedActivity();
            // ACTION_DIAL opens the dialer with the number filled in; no call is placed by this
            // intent.
            assertEquals(Intent.ACTION_DIAL, call.getAction());
            assertEquals("tel:0900000000", call.getDataString());
            dialog.findViewById(R.id.dialogCancelButton).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    /** A8 (drawer share) and A9: share sends the app's link through the chooser; about shows the version. */
    @Test
    public void drawerSharesAppAndShowsAbout() throws Exception {
        MainActivity home = load(MainActivity.class, null);
        NavigationView navigation = home.findViewById(R.id.nav_view);

        // Menu items are fired through the NavigationView menu instead of tapping rows in the
        // drawer.
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its text carries the app's
        // package id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.fenlavel.khoaapp"));

        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version: 2.2", text(about.getWindow().getDecorView(), R.id.appVersionTextView));
        about.findViewById(R.id.dialogOkButton).performClick();
        assertFalse(about.isShowing());
    }

    /** A11: Back first closes an open drawer, then leaves home. */
    @Test
    public void backClosesDrawerFirst() throws Exception {
        MainActivity home = load(MainActivity.class, null);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open after one idle.
        drawer.openDrawer(GravityCompat.START, false);
        idle();

        // The first Back only starts closing the drawer, so the activity is not finishing.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // A second of looper time lets the closing slide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the slide ends in a draw pass, which does not run here
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer shut, Back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
