/*
 * Supplies the detail screen's ViewPager with one centre-cropped ImageView per image URL, made in
 * instantiateItem and removed in destroyItem, while BDSCardArrayAdapter.loadImage fills each page
 * off the UI thread.
 */
package com.fenlavel.khoaapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * The image pager of the detail screen: one ImageView page per URL, loaded like the card covers.
 */
public class BDSImagesPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> imageUrls;

    public BDSImagesPagerAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is the whole
        // test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // loadImage tags the view with this URL first, so a download only lands on the page that
        // asked for it.
        BDSCardArrayAdapter.loadImage(imageView, imageUrls.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
