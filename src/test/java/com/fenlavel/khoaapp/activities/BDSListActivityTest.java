package com.fenlavel.khoaapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenlavel.khoaapp.MainActivity;
import com.fenlavel.khoaapp.R;
import com.fenlavel.khoaapp.ScreenTestBase;
import com.fenlavel.khoaapp.modal.BDS;
import com.fenlavel.khoaapp.utils.AppPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BDSListActivityTest extends ScreenTestBase {

    private static Intent band(int minPrice, int maxPrice) {
        return new Intent().putExtra("MIN_PRICE", minPrice).putExtra("MAX_PRICE", maxPrice);
    }

    /** A4 (list) and A6: the search narrows the band's cards; a tap opens the tapped card's listing. */
    @Test
    public void searchNarrowsListAndTapOpensTappedListing() throws Exception {
        BDSListActivity list = load(BDSListActivity.class, band(-1, -1));
        EditText search = list.findViewById(R.id.inputSearch);

        search.setText("TÂY");
        assertEquals(Arrays.asList("bds-06", "bds-02", "bds-08"), shownIds(list));
        Intent detail = tapCard(list, 1);
        assertEquals(BDSDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("bds-02", ((BDS) detail.getSerializableExtra("BDS_DETAIL")).getKiiId());
        assertEquals(5, new AppPreference(list).getActiveBdsIndex());

        search.setText("");
        assertEquals(9, cards(list).getCount());
    }

    /**
     * A10: Up from a detail re-creates the list, which restores the band stored in AppPreference: the
     * list's own band, or none (all listings) when the detail was opened from home.
     */
    @Test
    public void upFromDetailRestoresStoredBand() throws Exception {
        Object[][] cases = {
                {MainActivity.class, null, "Danh sách BDS", 9},
                {BDSListActivity.class, band(1000, 3000), "BDS từ 1 tỷ - 3 tỷ", 2}};
        for (Object[] from : cases) {
            @SuppressWarnings("unchecked")
            Activity screen = load((Class<? extends Activity>) from[0], (Intent) from[1]);
            Intent detailIntent = tapCard(screen, 0);
            BDSDetailActivity detail = Robolectric.buildActivity(BDSDetailActivity.class, detailIntent)
                    .setup().get();

            // Up goes to the manifest's parent (navigateUpTo itself is not simulated here).
            assertTrue(shadowOf(detail).clickMenuItem(android.R.id.home));
            Intent up = detail.getSupportParentActivityIntent();
            assertEquals(BDSListActivity.class.getName(), up.getComponent().getClassName());
            BDSListActivity list = load(BDSListActivity.class, up);
            assertEquals(from[2], list.getTitle().toString());
            assertEquals(from[3], cards(list).getCount());
            assertFalse(new AppPreference(list).isComebackFromBDSDetail());
        }

        // Home, when it is the screen re-created after a detail, scrolls back once.
        new AppPreference(RuntimeEnvironment.getApplication()).setComebackFromBDSDetail(true);
        MainActivity home = load(MainActivity.class, null);
        assertFalse(new AppPreference(home).isComebackFromBDSDetail());
    }
}
