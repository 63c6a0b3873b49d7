package com.fenlavel.khoaapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlavel.khoaapp.R;
import com.fenlavel.khoaapp.modal.BDS;
import com.fenlavel.khoaapp.modal.BDSCard;
import com.fenlavel.khoaapp.utils.AppLogger;
import com.fenlavel.khoaapp.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The card list of the home and list screens. The cards are kept in a list of its own, because the
 * loaders add them from a worker thread and then redraw the list on the UI thread.
 */
public class BDSCardArrayAdapter extends ArrayAdapter<BDSCard> {

    private static final String TAG = "BDSCardArrayAdapter";
    private List<BDSCard> cardList = new ArrayList<BDSCard>();
    private int layoutId;

    public BDSCardArrayAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.layoutId = layoutId;
    }

    /**
     * Only stores the card: it runs on the loader's worker thread, so it touches no view and does
     * not notify. The loader's returnRes calls notifyDataSetChanged on the UI thread.
     */
    @Override
    public void add(BDSCard card) {
        cardList.add(card);
    }

    @Override
    public int getCount() {
        return cardList.size();
    }

    @Override
    public BDSCard getItem(int index) {
        return cardList.get(index);
    }

    /**
     * The cards become those of bdsList whose title, address, description, price, area or
     * direction contains text, ignoring case. An empty text shows them all.
     */
    public void search(String text, List<BDS> bdsList) {
        String query = text.toLowerCase();
        cardList.clear();
        for (BDS bds : bdsList) {
            String[] fields = {bds.getBDSTitle(), bds.getAddress(), bds.getDescription(),
                    bds.getPrice(), bds.getArea(), bds.getDirection()};
            boolean matches = query.isEmpty();
            for (int i = 0; i < fields.length && !matches; i++) {
                matches = fields[i] != null && fields[i].toLowerCase().contains(query);
            }
            if (matches) {
                cardList.add(AppUtils.convertBDSToBDSCard(bds));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The cards become those of bdsList whose price value lies between the bounds, both included.
     * A bound of -1 is open.
     */
    public void filterByPrices(List<BDS> bdsList, int minPrice, int maxPrice) {
        cardList.clear();
        for (BDS bds : bdsList) {
            int priceValue = bds.getPriceValue();
            if ((minPrice == -1 || priceValue >= minPrice)
                    && (maxPrice == -1 || priceValue <= maxPrice)) {
                cardList.add(AppUtils.convertBDSToBDSCard(bds));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        BDSCard card = getItem(position);
        loadImage((ImageView) row.findViewById(R.id.cardImageView), card.getCardImageUrl());
        ((TextView) row.findViewById(R.id.cardAddressTextView))
                .setText(AppUtils.getString("Địa chỉ", card.getAddress()));
        ((TextView) row.findViewById(R.id.cardAreaTextView))
                .setText(AppUtils.getString("Diện tích", card.getArea()));
        ((TextView) row.findViewById(R.id.cardPriceTextView))
                .setText(AppUtils.getString("Giá", card.getPrice()));
        ((TextView) row.findViewById(R.id.cardDirectionTextView))
                .setText(AppUtils.getString("Hướng", card.getBdsDirection()));
        ((TextView) row.findViewById(R.id.cardPostDateTextView))
                .setText(AppUtils.getString("Ngày đăng", card.getPostDate()));
        return row;
    }

    /**
     * Loads the image at url on a thread of its own and sets it on the UI thread, unless the view
     * has been given another URL meanwhile (a reused row). Nothing is cached.
     */
    static void loadImage(final ImageView imageView, final String url) {
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        if (url == null || url.isEmpty()) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    InputStream is = new URL(url).openStream();
                    AppUtils.copyStream(is, os);
                    is.close();
                } catch (IOException e) {
                    AppLogger.logError(TAG, "image " + url + ": " + e.getMessage());
                    return;
                }
                byte[] bytes = os.toByteArray();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, "ImageLoader").start();
    }
}
