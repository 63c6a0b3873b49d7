/*
 * Start runner of the app (named in the README; not a test, and surefire's default patterns do not
 * pick it up). It starts the stand-in server with the sample listings of stubs/bds.json, points
 * the SDK at it, and starts the app inside Robolectric as Android would: the application class
 * AppConfigService, then the launcher activity MainActivity. Once the home screen has loaded, it
 * prints the screen's title and what each card shows.
 *   mvn -B -ntp test -Dtest=AppHome -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlavel.khoaapp.MainActivity;
import com.fenlavel.khoaapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHome {

    private static final int[] CARD_TEXTS = {R.id.cardAddressTextView, R.id.cardAreaTextView,
            R.id.cardPriceTextView, R.id.cardDirectionTextView, R.id.cardPostDateTextView};

    @Test
    public void run() throws Exception {
        CloudStandIn standIn = CloudStandIn.start();
        standIn.useAsSite();
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The loader thread posts its result to the main looper, which runs only when idled.
            Dialog progress = ShadowDialog.getLatestDialog();
            long end = System.currentTimeMillis() + 10000;
            while (progress.isShowing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();

            ListView listView = home.findViewById(R.id.album_card_list);
            ListAdapter cards = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            System.out.println("== " + home.getTitle() + " (" + cards.getCount() + " cards)");
            for (int i = 0; i < cards.getCount(); i++) {
                View card = cards.getView(i, null, listView);
                StringBuilder line = new StringBuilder("- ");
                for (int id : CARD_TEXTS) {
                    line.append(id == CARD_TEXTS[0] ? "" : " | ")
                            .append(((TextView) card.findViewById(id)).getText());
                }
                System.out.println(line);
            }
        } finally {
            standIn.stop();
        }
    }
}
