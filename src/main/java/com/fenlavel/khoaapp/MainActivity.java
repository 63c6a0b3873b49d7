/*
 * Home screen of the app: onCreate wires the toolbar, drawer, price-band buttons, search box and
 * card list, then loads the top listings from KiiCloudService on a background thread while a
 * progress dialog is shown. The load sorts the listings with BDSComparator, stores them as
 * myBDSList, turns each one into a BDSCard in m_orders and posts returnRes to the UI thread.
 * returnRes fills the adapter, dismisses the dialog and, when the user is coming back from a
 * detail screen, scrolls to the listing they opened. Tapping a card saves its index and the return
 * flag in AppPreference before opening BDSDetailActivity. The band buttons send price bounds to
 * BDSListActivity, while search and the filter dialog narrow myBDSList through the adapter.
 */
package com.fenlavel.khoaapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.fenlavel.khoaapp.activities.BDSDetailActivity;
import com.fenlavel.khoaapp.activities.BDSListActivity;
import com.fenlavel.khoaapp.adapters.BDSCardArrayAdapter;
import com.fenlavel.khoaapp.modal.BDS;
import com.fenlavel.khoaapp.modal.BDSCard;
import com.fenlavel.khoaapp.services.BDSComparator;
import com.fenlavel.khoaapp.services.KiiCloudService;
import com.fenlavel.khoaapp.utils.AppPreference;
import com.fenlavel.khoaapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * The activity itself, kept as a Context so initialize can build AppPreference from it.
	 */
	final Context myContext = this;

	private TextView contactNameTextView, contactPhoneTextView,
			contactEmailTextView, appVersionTextView;

	private static final String TAG = "MainActivity";
	private EditText inputSearch;
	private BDSCardArrayAdapter cardArrayAdapter;
	private ListView listView;

	private Button allBdsButton, less500TrButton, less1TyButton,
			less3TyButton, less5TyButton, less7TyButton, more7TyButton;

	/**
	 * Set only when fetchDataFromServer finds a network; returnRes and onDestroy dismiss it.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Written on the background load thread and read by returnRes only after runOnUiThread posts
	 * it, so the list is complete before the adapter sees it.
	 */
	private ArrayList<BDSCard> m_orders = null;
	/**
	 * Starts as an empty list in initialize and is replaced by the loaded list. Search and filter
	 * read from it, and click indices refer to it.
	 */
	private List<BDS> myBDSList = null;
	private Runnable viewOrders;
	/**
	 * Runs on the UI thread once a load finishes. Cards are added and the adapter is notified
	 * before the scroll, so the target row exists when smoothScrollToPosition runs. The return
	 * flag is cleared afterwards, so the scroll happens only once per return from a detail.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			if (m_orders != null && m_orders.size() > 0) {
				cardArrayAdapter.notifyDataSetChanged();
				for (int i = 0; i < m_orders.size(); i++)
					cardArrayAdapter.add(m_orders.get(i));
			}
			// Reached even when the load returned no listings, so the dialog closes on an empty
			// result too.
			m_ProgressDialog.dismiss();

			cardArrayAdapter.notifyDataSetChanged();

			// scroll to previous position
			if (appPreference.isComebackFromBDSDetail()) {
				scrollToPreviousPosition();
				appPreference.setComebackFromBDSDetail(false);
			}
		}
	};
	/**
	 * Created once in initialize, before any listener that reads it can fire.
	 */
	private AppPreference appPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("An nhà đất BMT");

		// Must follow setContentView, because initialize looks up the buttons and search box in
		// that layout. It also sets myBDSList before fetchDataFromServer reads or replaces it.
		initialize();

		listView = (ListView) findViewById(R.id.album_card_list);
		// These empty header and footer views shift list positions by one: list position 0 is the
		// header, and card index i sits at position i+1.
		listView.addHeaderView(new View(this));
		listView.addFooterView(new View(this));

		cardArrayAdapter = new BDSCardArrayAdapter(getApplicationContext(),
				R.layout.bds_list_item_card);
		listView.setAdapter(cardArrayAdapter);

		// Returns at once; the cards only reach the adapter later, through returnRes.
		fetchDataFromServer();
		addItemClickListener();

		FloatingActionButton fab;
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				displayContactDialog();
			}
		});

        DrawerLayout drawer;

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		// Makes the toolbar's drawer icon match whether the drawer is open or closed.
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	/**
	 * Starts the load and shows the progress dialog from the UI thread. With no network, no thread
	 * starts and m_ProgressDialog stays null. myBDSList is replaced by a fresh empty list and the
	 * no-connection dialog is shown.
	 */
	private void fetchDataFromServer() {
		if (isNetworkAvailable()) {
			viewOrders = new Runnable() {
				@Override
				public void run() {
					loadAllTopBDS();
				}
			};
			// The thread runs loadAllTopBDS, which ends by posting returnRes back to the UI
			// thread.
			Thread thread = new Thread(null, viewOrders, "MagentoBackground");
			thread.start();
			m_ProgressDialog = ProgressDialog.show(MainActivity.this,
					"Vui lòng chờ", "Đang load dữ liệu ...", true);
		} else {
			setMyBDSList(new ArrayList<BDS>());
			displayNoNetworkAvailableDialog();
		}
	}

	private void addItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getAdapter on the parent accounts for the header view, so the item matches the
				// tapped row and not the one below it.
				BDSCard selectedBDSCard = (BDSCard) parent.getAdapter()
						.getItem(position);

				// The tapped card's own listing, wherever a search or filter has put the card.
				int bdsPosition = getMyBDSList().indexOf(selectedBDSCard.getBds());
				// scrollToPreviousPosition reads this index later. The flag tells returnRes, and
				// BDSListActivity, that the user is returning from a detail.
				appPreference.setActiveBdsIndex(bdsPosition);
				appPreference.setComebackFromBDSDetail(true);

				Intent intent = new Intent(MainActivity.this,
						BDSDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Passes the same myBDSList entry whose index was just stored.
				intent.putExtra("BDS_DETAIL", getMyBDSList().get(bdsPosition));
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// A load still running keeps no dialog on a closed screen; its later dismiss does nothing.
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes an open drawer first and leaves the activity only when the drawer is already
		// shut.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Only the filter item is handled here; other ids go to the superclass.
		if (id == R.id.action_bds_filter) {
			displayBDSFilterDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.nav_gallery) {

		} else if (id == R.id.nav_share) {
			shareApp();

		} else if (id == R.id.nav_about) {
			displayAboutDialog();

		}

		// Any item, handled or not, closes the drawer and is reported as handled by returning
		// true.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	private void initialize() {
		myBDSList = new ArrayList<BDS>();
		if (appPreference == null)
			appPreference = new AppPreference(myContext);
		initializeButtons();
		initializeSearchComponent();
	}

	private void initializeSearchComponent() {
		inputSearch = (EditText) findViewById(R.id.inputSearch);

		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// When user changed the Text
				cardArrayAdapter.search(cs.toString(), myBDSList);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initializeButtons() {
		allBdsButton = (Button) findViewById(R.id.allBdsButton);
		less500TrButton = (Button) findViewById(R.id.less500TrButton);
		less1TyButton = (Button) findViewById(R.id.less1TyButton);
		less3TyButton = (Button) findViewById(R.id.less3TyButton);
		less5TyButton = (Button) findViewById(R.id.less5TyButton);
		less7TyButton = (Button) findViewById(R.id.less7TyButton);
		more7TyButton = (Button) findViewById(R.id.more7TyButton);

		// Each band button opens the list with a fixed pair of bounds, where -1 leaves that end
		// open. allBdsButton sends no bound at all, and more7TyButton sends only a minimum of
		// 7000.
		allBdsButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToBDSlistPage(-1, -1);
			}
		});

		less500TrButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToBDSlistPage(300, 500);
			}
		});

		less1TyButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToBDSlistPage(500, 1000);
			}
		});

		less3TyButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToBDSlistPage(1000, 3000);
			}
		});
		
		
		less5TyButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToBDSlistPage(3000, 5000);
				
			}
		});
		
		less7TyButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToBDSlistPage(5000, 7000);
			}
		});
		
		more7TyButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToBDSlistPage(7000, -1);
			}
		});
	}
	
	/**
	 * The price bounds travel as the extras MIN_PRICE and MAX_PRICE, and callers pass -1 for an
	 * open bound. FLAG_ACTIVITY_CLEAR_TOP reuses a BDSListActivity already in the task and drops
	 * the activities above it. A band button is never a return from a detail, so the flag that
	 * makes the list restore the stored band is cleared first.
	 */
	private void goToBDSlistPage(int minPrice, int maxPrice){
		appPreference.setComebackFromBDSDetail(false);
		Intent intent = new Intent(MainActivity.this,
				BDSListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MIN_PRICE", minPrice);
		intent.putExtra("MAX_PRICE", maxPrice);
		startActivity(intent);
	}

	/**
	 * Same steps as loadAllTopBDS, but the listings come from getAllBDS instead of getAllTopBDS.
	 */
	private void loadAllBDS() {
		KiiCloudService kiiCloudService = new KiiCloudService();
		List<BDS> bdsList = kiiCloudService.getAllBDS();
		if (bdsList.size() > 0) {
			// Sorting happens before setMyBDSList, so the stored list and the cards come out in
			// one order.
			Collections.sort(bdsList, new BDSComparator());
		}
		setMyBDSList(bdsList);

		// returnRes hands these cards to the adapter on the UI thread.
		m_orders = new ArrayList<BDSCard>();
		if (bdsList != null && bdsList.size() > 0) {
			for (int i = 0; i < bdsList.size(); i++) {
				BDS myBDS = bdsList.get(i);
				BDSCard orderCard = AppUtils.convertBDSToBDSCard(myBDS);
				m_orders.add(orderCard);
			}
		}
		// The adapter and the dialog are touched only inside returnRes, which this call runs on
		// the UI thread.
		runOnUiThread(returnRes);
	}

	/**
	 * Runs on the background thread started in fetchDataFromServer. Sorting before setMyBDSList
	 * makes the stored list and the adapter cards share one order.
	 */
	private void loadAllTopBDS() {
		KiiCloudService kiiCloudService = new KiiCloudService();
		List<BDS> bdsList = kiiCloudService.getAllTopBDS();
		// An empty result skips the sort. The list is still stored, and returnRes still runs, so
		// the progress dialog closes.
		if (bdsList.size() > 0) {
			Collections.sort(bdsList, new BDSComparator());
		}
		setMyBDSList(bdsList);

		// returnRes hands these cards to the adapter on the UI thread.
		m_orders = new ArrayList<BDSCard>();
		if (bdsList != null && bdsList.size() > 0) {
			for (int i = 0; i < bdsList.size(); i++) {
				BDS myBDS = bdsList.get(i);
				BDSCard orderCard = AppUtils.convertBDSToBDSCard(myBDS);
				m_orders.add(orderCard);
			}
		}
		// m_orders is fully built before this post, so returnRes never sees a half-filled list.
		runOnUiThread(returnRes);
	}

	/**
	 * Moves the list near the stored card index, adding 2 when the card is neither the first nor
	 * the last. For index 4 in a list of 10, 4 > 0 and 5 < 10, so the target is 6. Index 0 stays
	 * 0, which is the header row, and index 9 stays 9 because 10 < 10 fails.
	 */
	private void scrollToPreviousPosition() {

		int previousPosition = appPreference.getActiveBdsIndex();
		int smoothPosition = previousPosition;

		if (previousPosition > 0
				&& previousPosition + 1 < getMyBDSList().size())
			smoothPosition = smoothPosition + 2;

		listView.smoothScrollToPosition(smoothPosition);
	}

	public List<BDS> getMyBDSList() {
		return myBDSList;
	}

	/**
	 * Called from the background thread during a load. It swaps the reference without copying, and
	 * later search, filter and click lookups read the new list.
	 */
	public void setMyBDSList(List<BDS> myBDSList) {
		this.myBDSList = myBDSList;
	}

	private void shareApp() {
		// A plain-text send intent inside a chooser, so the user picks the app that shares the
		// subject and body.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "BMT: Mua bán bất động sãn ở BMT");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getShareAppContent());
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	private String getShareAppContent() {
		// The body is a fixed two-line message built in a StringBuffer.
		StringBuffer contact = new StringBuffer();
		contact.append("Hi, this is good app and I think it is useful for you :)\n\n");
		contact.append("Android link: https://play.google.com/store/apps/details?id=com.fenlavel.khoaapp&hl=en "
						+ "\n");
		return contact.toString();
	}

	/**
	 * Builds a new Dialog from contact_dialog on every tap. The text views are kept in fields and
	 * filled with fixed name, phone and email values.
	 */
	private void displayContactDialog() {
		getContactMessage();
		Dialog contactDialog = new Dialog(MainActivity.this);
		contactDialog.setContentView(R.layout.contact_dialog);
		contactDialog.setTitle("Thông tin liên hệ");

		contactNameTextView = (TextView) contactDialog
				.findViewById(R.id.contactNameTextView);
		contactPhoneTextView = (TextView) contactDialog
				.findViewById(R.id.contactPhoneTextView);
		contactEmailTextView = (TextView) contactDialog
				.findViewById(R.id.contactEmailTextView);

		Button dialogCallButton = (Button) contactDialog
				.findViewById(R.id.dialogCallButton);
		Button dialogCancelButton = (Button) contactDialog
				.findViewById(R.id.dialogCancelButton);

		contactNameTextView.setText("Nguyễn Văn An");
		contactPhoneTextView.setText("0900000000");
		contactEmailTextView.setText("contact@mail.example");

		dialogCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri number = Uri.parse("tel:0900000000");
				// ACTION_DIAL opens the dialer with the number filled in. The user still places
				// the call, and no call permission is needed.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
				startActivity(callIntent);
			}
		});

		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactDialog.dismiss();
			}
		});

		contactDialog.show();
	}

	/**
	 * Returns the same fixed contact details as one multi-line text block.
	 */
	private String getContactMessage() {
		StringBuffer contact = new StringBuffer();
		contact.append("Thông tin liên hệ:\n");
		contact.append("Tên: Nguyễn Văn An\n");
		contact.append("Email: contact@mail.example\n");
		contact.append("ĐT: 0900000000\n");
		return contact.toString();
	}

	private void displayAboutDialog() {
		final Dialog about = new Dialog(MainActivity.this);
		about.setContentView(R.layout.about_dialog);
		about.setTitle("Thông tin App");

		appVersionTextView = (TextView) about
				.findViewById(R.id.appVersionTextView);
		// The version shown is a fixed string; it is not read from the installed package.
		appVersionTextView.setText("Version: 2.2");

		Button dialogOkButton = (Button) about
				.findViewById(R.id.dialogOkButton);

		dialogOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				about.dismiss();
			}
		});

		about.show();
	}

	/**
	 * Filters the cards already on this screen through the adapter, rather than opening
	 * BDSListActivity. For example, radioBtw12 passes 1000 and 2000, and radioMore3 passes 3000
	 * with -1 for no upper bound.
	 */
	private void displayBDSFilterDialog() {
		final Dialog bdsDialog = new Dialog(MainActivity.this);
		bdsDialog.setContentView(R.layout.bds_filter_by_price_dialog);
		bdsDialog.setTitle("Lọc BĐS");

		Button dialogCancelFilterButton = (Button) bdsDialog
				.findViewById(R.id.dialogCancelFilterButton);

		Button dialogBDSFilterButton = (Button) bdsDialog
				.findViewById(R.id.dialogBDSFilterButton);

		final RadioGroup priceRadioGroup = (RadioGroup) bdsDialog
				.findViewById(R.id.priceRadioGroup);

		dialogBDSFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int selectedId = priceRadioGroup.getCheckedRadioButtonId();
				final RadioButton radioButton = (RadioButton) bdsDialog
						.findViewById(selectedId);

				String radioText = radioButton.getText().toString();
				// Defaults are a minimum of 0 and no maximum. radioAll sets the minimum to -1 as
				// well, and radioLess1 keeps the 0 minimum with a maximum of 1000.
				int minPrice = 0;
				int maxPrice = -1; // no limit

				if (selectedId == R.id.radioAll) {
					minPrice = -1;
				} else if (selectedId == R.id.radioLess1) {
					maxPrice = 1000;
				} else if (selectedId == R.id.radioBtw12) {
					minPrice = 1000;
					maxPrice = 2000;
				} else if (selectedId == R.id.radioBtw23) {
					minPrice = 2000;
					maxPrice = 3000;
				} else if (selectedId == R.id.radioMore3) {
					minPrice = 3000;
				} else {
					// Any other checked id ends with a minimum of 0 and a maximum of 0.
					maxPrice = 0;
				}

				// The filter always starts from the full stored list, so choosing a second band
				// does not narrow the first result.
				cardArrayAdapter.filterByPrices(myBDSList, minPrice, maxPrice);
				bdsDialog.dismiss();
			}

		});

		dialogCancelFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bdsDialog.dismiss();
			}
		});

		bdsDialog.show();
	}

	private boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no default network. The method returns
		// true only when a network exists and reports itself connected.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		boolean isAvailable = false;
		if (activeNetwork != null && activeNetwork.isConnected()) {
			isAvailable = true;
		}
		return isAvailable;
	}

	/**
	 * fetchDataFromServer is called only from onCreate, so after this dialog the list stays empty
	 * until the activity is created again.
	 */
	private void displayNoNetworkAvailableDialog() {
		Dialog noInternetDlg = new Dialog(MainActivity.this);
		noInternetDlg.setContentView(R.layout.no_internet_dialog);
		noInternetDlg.setTitle("Không có kết nối Internet");
		Button dialogOkButton = (Button) noInternetDlg
				.findViewById(R.id.dialogOkButton);
		dialogOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noInternetDlg.dismiss();
			}
		});
		noInternetDlg.show();
	}
}
