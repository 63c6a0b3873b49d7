/*
 * Lists property listings filtered by a price range and opens the detail screen for a tapped card.
 * onCreate sets up preferences and search, then settles the price range: it is restored from
 * AppPreference when coming back from a detail screen, and otherwise read from intent extras and
 * saved. It then titles the screen and starts loading. A background thread queries
 * KiiCloudService, sorts with BDSComparator, stores the result in myBDSList and builds cards into
 * m_orders. returnRes then adds those cards to the adapter on the UI thread and dismisses the
 * progress dialog, while typing in the search box filters the adapter against myBDSList.
 */
package com.fenlavel.khoaapp.activities;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlavel.khoaapp.R;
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

public class BDSListActivity extends AppCompatActivity {

    /**
     * -1 marks an unset bound: it is the default when the intent lacks the extra, and
     * getActivityTitleViaPrices reads it as open.
     */
    private int minPrice;
    private int maxPrice;
    final Context myContext = this;
    private EditText inputSearch;
    private ListView listView;
    private BDSCardArrayAdapter cardArrayAdapter;

    private ProgressDialog m_ProgressDialog = null;
    /**
     * Written by the loader thread and read by returnRes on the UI thread.
     */
    private ArrayList<BDSCard> m_orders = null;
    private Runnable viewOrders;
    /**
     * The sorted listings behind both card lookup on tap and search; each load replaces the whole
     * list, and an offline start replaces it with an empty one.
     */
    private List<BDS> myBDSList = null;
    private AppPreference appPreference;
    private TextView contactNameTextView;
    private TextView contactPhoneTextView;
    private TextView contactEmailTextView;
    private TextView appVersionTextView;
    /**
     * Runs on the UI thread after a load. It appends each card to the adapter, dismisses the
     * progress dialog and clears the comeback flag, so a later fresh launch reads prices from the
     * intent again.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            if(m_orders != null && m_orders.size() > 0){
                cardArrayAdapter.notifyDataSetChanged();
                for(int i = 0; i < m_orders.size(); i++)
                    cardArrayAdapter.add(m_orders.get(i));
            }
            // m_ProgressDialog is set by the time this runs. fetchDataFromServer assigns it on the
            // UI thread right after starting the loader, and the loader's runOnUiThread call only
            // queues this Runnable to run after that.
            m_ProgressDialog.dismiss();
            cardArrayAdapter.notifyDataSetChanged();

            if(appPreference.isComebackFromBDSDetail()){
                appPreference.setComebackFromBDSDetail(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdslist);
        //initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must come before initializeMinMaxPrice, which uses the appPreference created here.
        initialize();

        //Get min max price from preference or intent
        initializeMinMaxPrice();

        //Set dynamic activity title via prices
        String title = getActivityTitleViaPrices();
        setTitle(title);

        listView = (ListView) findViewById(R.id.album_card_list);
        //empty header and footer views
        View v = new View(this);
        // The empty header shifts list positions by one. The click handler allows for this by
        // reading items through parent.getAdapter(), which is the wrapping adapter that counts the
        // header.
        listView.addHeaderView(v);

        View u = new View(this);
        listView.addFooterView(u);

        cardArrayAdapter = new BDSCardArrayAdapter(
                getApplicationContext(), R.layout.bds_list_item_card);
        listView.setAdapter(cardArrayAdapter);

        //fetch bds list
        fetchDataFromServer();

        // Registered while the list is still empty; cards arrive later through returnRes.
        addItemClickListener();

        //Fab event
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayContactDialog();
            }
        });

        //Register back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // A load still running keeps no dialog on a closed screen; its later dismiss does nothing.
        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * For example, a fresh launch with MIN_PRICE 500 and MAX_PRICE 1000 saves 500 and 1000. If the
     * screen is created again while the comeback flag set in the click handler is still true, this
     * first branch reuses 500 and 1000 whatever the new intent carries.
     */
    private void initializeMinMaxPrice(){
        if(appPreference !=null && appPreference.isComebackFromBDSDetail()){
            minPrice = appPreference.getFilterPriceMin();
            maxPrice = appPreference.getFilterPriceMax();
        }else{
            minPrice = getIntent().getIntExtra("MIN_PRICE", -1);
            maxPrice = getIntent().getIntExtra("MAX_PRICE", -1);

            //set to preference
            appPreference.setFilterPriceMin(this.getMinPrice());
            appPreference.setFilterPriceMax(this.getMaxPrice());
        }
    }

    private void initialize(){
        myBDSList = new ArrayList<BDS>();
        if(appPreference == null){
            appPreference = new AppPreference(myContext);
        }
        initializeSearchComponent();
    }

    /**
     * The same dialog layout as the detail screen, but filled with fixed contact details instead
     * of a listing's contact; the call button dials that fixed number.
     */
    private void displayContactDialog(){
        String message = getContactMessage();
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.contact_dialog);
        dialog.setTitle("Thông tin liên hệ");

        contactNameTextView = (TextView) dialog.findViewById(R.id.contactNameTextView);
        contactPhoneTextView = (TextView) dialog.findViewById(R.id.contactPhoneTextView);
        contactEmailTextView = (TextView) dialog.findViewById(R.id.contactEmailTextView);
        Button callButton = (Button) dialog.findViewById(R.id.dialogCallButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialogCancelButton);

        contactNameTextView.setText("Lê Minh Anh");
        contactPhoneTextView.setText("0900000000");
        contactEmailTextView.setText("lienhe@mail.example");

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Call to the phone number
                Uri callUri = Uri.parse("tel:" + "0900000000");
                Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                startActivity(callIntent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Builds the fixed contact text in the same four-line layout as the detail screen's version.
     */
    private String getContactMessage(){
        StringBuffer buffer = new StringBuffer();

        buffer.append("Thông tin liên hệ:\n");
        buffer.append("Tên: "   + "Lê Minh Anh" + "\n");
        buffer.append("Email: " + "lienhe@mail.example" + "\n");
        buffer.append("ĐT: "    + "0900000000" + "\n");


        return buffer.toString();
    }

    /**
     * Runs from initialize, before cardArrayAdapter exists. The watcher reads the adapter only
     * when the text changes, and by then onCreate has assigned it.
     */
    private void initializeSearchComponent() {
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Each change re-runs the search with the whole current text over the full
                // myBDSList.
                cardArrayAdapter.search(cs.toString(), myBDSList);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Starts the loader thread and then shows the progress dialog; see returnRes for why the
     * dialog is set in time. When offline, the list is reset to empty and an alert is shown, so
     * the adapter stays empty.
     */
    private void fetchDataFromServer() {
        //Check for network connection
        if (isNetworkAvailable()) {
            viewOrders = new Runnable(){
                @Override
                public void run() {
                    loadBDSListByPrices();
                }
            };
            Thread thread =  new Thread(null, viewOrders, "MagentoBackground");
            thread.start();
            m_ProgressDialog = ProgressDialog.show(this,
                    "Vui lòng chờ", "Đang load dữ liệu ...", true);
        }else{
            // no network is available
            this.setMyBDSList(new ArrayList<BDS>());
            //Alert no connectivity
            this.displayNoNetworkAvailableDialog();
        }
    }

    private void addItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BDSCard selected = (BDSCard) parent.getAdapter().getItem(position);
                // Maps the card back to its position in myBDSList through indexOf, which matches
                // by equals, so the saved index and the detail lookup use the same list.
                int selectedPosition = getMyBDSList().indexOf(selected.getBds());
                appPreference.setActiveBdsIndex(selectedPosition);
                appPreference.setComebackFromBDSDetail(true);
                //Open BDS detail activity
                Intent bdsDetailIntent = new Intent(BDSListActivity.this, BDSDetailActivity.class);
                // If a detail screen is already in the task, the screens above it are closed and
                // that screen receives this intent instead of another being stacked.
                bdsDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The tapped card's own listing, also after a search.
                BDS selectedBDS = getMyBDSList().get(selectedPosition);
                bdsDetailIntent.putExtra("BDS_DETAIL", selectedBDS);
                startActivity(bdsDetailIntent);
            }
        });
    }

    /**
     * Checks only the active network: getActiveNetworkInfo returns null when there is none, and
     * the result is true only when one exists and reports connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Its single OK button only dismisses the dialog; nothing here retries the load.
     */
    private void displayNoNetworkAvailableDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.no_internet_dialog);
        dialog.setTitle("Không có kết nối Internet");

        Button dialogOkButton = (Button) dialog.findViewById(R.id.dialogOkButton);

        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public List<BDS> getMyBDSList() {
        return myBDSList;
    }

    public void setMyBDSList(List<BDS> myBDSList) {
        this.myBDSList = myBDSList;
    }

    /**
     * Same load path as loadBDSListByPrices, but asks the service for every listing with no price
     * range.
     */
    private void loadAllBDS(){
        KiiCloudService kiiCloudService = new KiiCloudService();
        List<BDS> allBDS = kiiCloudService.getAllBDS();

        //sort the BDS by order
        int size = allBDS.size();
        if(size > 0){
            Collections.sort(allBDS, new BDSComparator());
        }
        //set to my bds list
        this.setMyBDSList(allBDS);

        // returnRes hands these cards to the adapter on the UI thread.
        m_orders = new ArrayList<BDSCard>();
        if(allBDS != null){
            if(allBDS.size() > 0){
                for(int i = 0; i < allBDS.size(); i++) {
                    BDS currentBDS = allBDS.get(i);
                    m_orders.add(AppUtils.convertBDSToBDSCard(currentBDS));
                }
            }
        }
        runOnUiThread(returnRes);
    }

    private void loadBDSListByPrices(){
        KiiCloudService kiiCloudService = new KiiCloudService();

        // Passes the stored bounds to the service, including -1 for an unset one.
        List<BDS> bdsList = kiiCloudService.getBdsListByPrices(this.getMinPrice(), this.getMaxPrice());

        //sort the BDS by order
        int size = bdsList.size();
        if(size > 0){
            // Sorting sets the display order. Both the cards and myBDSList follow it.
            Collections.sort(bdsList, new BDSComparator());
        }
        //set to my bds list
        this.setMyBDSList(bdsList);

        // returnRes hands these cards to the adapter on the UI thread.
        m_orders = new ArrayList<BDSCard>();
        if(bdsList != null){
            if(bdsList.size() > 0){
                for(int i = 0; i < bdsList.size(); i++) {
                    BDS currentBDS = bdsList.get(i);
                    m_orders.add(AppUtils.convertBDSToBDSCard(currentBDS));
                }
            }
        }
        // Called from the loader thread, so runOnUiThread queues returnRes and this method returns
        // without waiting; myBDSList and m_orders are already replaced before the cards are shown.
        runOnUiThread(returnRes);
    }

    /**
     * Matches exact min/max pairs only. For example, 7000 with -1 gives the open-top title, while
     * 300 with 1000 matches no pair and falls to the generic list title.
     */
    private String getActivityTitleViaPrices(){
        String title = "";

        if(minPrice == -1 && maxPrice == -1){
            title = "Tất cả BDS";
        }else if(minPrice == 300 && maxPrice == 500){
            title = "BDS từ 300-500tr";
        }else if(minPrice == 500 && maxPrice == 1000){
            title = "BDS từ 500tr - 1 tỷ";
        }else if(minPrice == 1000 && maxPrice == 3000){
            title = "BDS từ 1 tỷ - 3 tỷ";
        }else if(minPrice == 3000 && maxPrice == 5000){
            title = "BDS từ 3 tỷ - 5 tỷ";
        }else if(minPrice == 5000 && maxPrice == 7000){
            title = "BDS từ 5 tỷ - 7 tỷ";
        }else if(minPrice == 7000 && maxPrice == -1){
            title = "BDS trên 7 tỷ";
        }else{
            title = "Danh sách BDS";
        }

        return title;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(int minPrice) {
        this.minPrice = minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(int maxPrice) {
        this.maxPrice = maxPrice;
    }
}
