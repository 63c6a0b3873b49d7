/*
 * Shows one property listing passed in through the intent extra "BDS_DETAIL". onCreate reads the
 * BDS, binds the image pager and the text views, fills them, and wires the floating button to a
 * contact dialog. The image pager advances on its own: a Timer task posts to a Handler made on the
 * main thread, so page changes run on the UI thread, and onDestroy cancels that timer. The share
 * menu item sends a plain-text summary of the same BDS through a chooser. bdsDetail must be set
 * before initializeComponents and displayBDSInfo run, because both read it.
 */
package com.fenlavel.khoaapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlavel.khoaapp.R;
import com.fenlavel.khoaapp.adapters.BDSImagesPagerAdapter;
import com.fenlavel.khoaapp.modal.BDS;
import com.fenlavel.khoaapp.modal.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

public class BDSDetailActivity extends AppCompatActivity {

    final Context myContext = this;
    private TextView priceTextView;
    private TextView areaTextView;
    private TextView addressTextView;
    private TextView descriptionTextView;
    private TextView lawTextView;
    private TextView directionTextView;
    private BDS bdsDetail;
    private TextView contactNameTextView;
    private TextView contactPhoneTextView;
    private TextView contactEmailTextView;
    private String SPACES = "";

    /**
     * Static, so the pager and currentPage belong to the class rather than to one screen; each new
     * detail screen reassigns mPager in initBDSImagesViewPager, and the swipe Runnable reads
     * whatever mPager holds when it fires.
     */
    private static ViewPager mPager;
    private static int currentPage = 0;
    /**
     * Created in initBDSImagesViewPager during onCreate, so it is set before onDestroy cancels it.
     */
    private Timer swipeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdsdetail);

        //initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Chi tiết BDS");

        //Get BDS Detail
        bdsDetail = (BDS) getIntent().getSerializableExtra("BDS_DETAIL");

        // Must run after bdsDetail is read, since the pager splits its image URLs; displayBDSInfo
        // on the next line also needs the text views bound here.
        initializeComponents();

        displayBDSInfo();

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
        // Each screen stops its own pager timer, so no timer outlives its screen.
        swipeTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bds_detail, menu);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only the share item is handled here; the Up arrow and any other item fall through to the
        // superclass.
        if (id == R.id.action_bds_detail_share) {
            this.shareBDSDetailInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new Dialog on each tap and fills name, phone and email from the listing's Contact.
     * The call button opens the dialer with the number prefilled, because ACTION_DIAL does not
     * place the call itself. Cancel only dismisses the dialog.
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

        //Display only contact info
        contactNameTextView.setText(SPACES + bdsDetail.getContact().getName());
        contactPhoneTextView.setText(SPACES + bdsDetail.getContact().getPhone());
        contactEmailTextView.setText(SPACES + bdsDetail.getContact().getEmail());

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Call to the phone number
                Uri callUri = Uri.parse("tel:" + bdsDetail.getContact().getPhone());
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
     * Builds a heading line followed by name, email and phone lines, each ending in a newline.
     */
    private String getContactMessage(){
        StringBuffer buffer = new StringBuffer();
        Contact contact = bdsDetail.getContact();
        buffer.append("Thông tin liên hệ:\n");
        buffer.append("Tên: "   + contact.getName() + "\n");
        buffer.append("Email: " + contact.getEmail() + "\n");
        buffer.append("ĐT: "    + contact.getPhone() + "\n");
        return buffer.toString();
    }

    public BDS getBdsDetail() {
        return bdsDetail;
    }

    /**
     * Splits the semicolon-separated image string, trims each piece and drops the empty ones; for
     * example "a.jpg; ;b.jpg" yields two URLs and so two pager pages.
     */
    private void initBDSImagesViewPager(){
        List<String> imgUrls = new ArrayList<String>();

        String [] imgUrlArr = bdsDetail.getImageUrls().split(";");
        for (int i =0; i<imgUrlArr.length;i++){
            String imgUrl = imgUrlArr[i].trim();
            if(imgUrl == null || imgUrl.isEmpty()){
                continue;
            }else{
                imgUrls.add(imgUrl);
            }
        }

        // Captured by the Runnable below as the wrap-around bound for the automatic swipe.
        final int NUM_PAGES = imgUrls.size();
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new BDSImagesPagerAdapter(this, imgUrls));

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);

        // Auto start of viewpager
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // currentPage is shared, so it may exceed this BDS's page count
                if (currentPage >= NUM_PAGES) {
                    currentPage = 0;
                }
                // The post-increment shows the current index and then moves to the next one. With
                // 3 pages the sequence is 0, 1, 2, after which 3 resets to 0. With no images the
                // check resets to 0 on every tick.
                mPager.setCurrentItem(currentPage++, true);
            }
        };
        swipeTimer = new Timer();
        // The first swipe comes after 10 seconds and then one every 10 seconds; the TimerTask
        // itself runs on the Timer's own thread and only posts.
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 10000L, 10000L);
    }

    /**
     * The pager and the text views do not depend on each other, but both must be ready before
     * displayBDSInfo runs.
     */
    private void initializeComponents(){
        initBDSImagesViewPager();

        //initialize BDS detail
        initializeBDSInfoComponents();
    }

    private void initializeBDSInfoComponents() {
        priceTextView       = (TextView) findViewById(R.id.priceTextView);
        areaTextView        = (TextView) findViewById(R.id.areaTextView);
        addressTextView     = (TextView) findViewById(R.id.addressTextView);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        lawTextView         = (TextView) findViewById(R.id.lawTextView);
        directionTextView   = (TextView) findViewById(R.id.directionTextView);
    }

    /**
     * Each value is prefixed with a space through string concatenation, so a null field is shown
     * as the text "null" rather than throwing.
     */
    private void displayBDSInfo(){
        priceTextView.setText(" " + bdsDetail.getPrice());
        areaTextView.setText(" " + bdsDetail.getArea());
        addressTextView.setText (" " + bdsDetail.getAddress());
        descriptionTextView.setText(" " + bdsDetail.getDescription());
        lawTextView.setText(" " + bdsDetail.getLawType());
        directionTextView.setText (" " + bdsDetail.getDirection());
    }

    /**
     * Wraps a text/plain ACTION_SEND in a chooser so the user picks the target app; the subject is
     * fixed and the body comes from getShareBDSDetailContent.
     */
    private void shareBDSDetailInfo(){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSubject = "Thông tin chi tiết BĐS";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getShareBDSDetailContent());
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * One labelled line per field, in this order: id, address, area, price, direction, law type,
     * then the contact's name and phone.
     */
    private String getShareBDSDetailContent(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("ID: "       +bdsDetail.getKiiId() + "\n");
        buffer.append("Địa chỉ: "  +bdsDetail.getAddress() + "\n");
        buffer.append("Diện tích: "+bdsDetail.getArea() + "\n");
        buffer.append("Giá: "      +bdsDetail.getPrice() + "\n");
        buffer.append("Hướng: "    +bdsDetail.getDirection() + "\n");
        buffer.append("Pháp lý: "  +bdsDetail.getLawType() + "\n");
        buffer.append("Liên hệ: "  +bdsDetail.getContact().getName() + "\n");
        buffer.append("Số ĐT: "    +bdsDetail.getContact().getPhone() + "\n");
        return buffer.toString();
    }
}
