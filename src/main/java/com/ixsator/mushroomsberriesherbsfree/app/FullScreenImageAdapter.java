/*
 * Pages full-screen zoomable images from a list of drawable resource ids, one page per id.
 * instantiateItem inflates item_image, decodes the bitmap at screen width, adds the layout to the
 * pager and returns that layout as the page key, which is why isViewFromObject compares by
 * identity. destroyItem drops the bitmap and removes the view.
 */
package com.ixsator.mushroomsberriesherbsfree.app;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixsator.mushroomsberriesherbsfree.R;

import java.util.List;

public class FullScreenImageAdapter extends PagerAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<Integer> imageResources;
 
    public FullScreenImageAdapter(Activity activity, List<Integer> imageResources) {
        this.activity = activity;
        this.imageResources = imageResources;
    }
 
    @Override
    public int getCount() {
        return this.imageResources.size();
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
 
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.item_image, container,
                false);
 
        TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
        
        // scale the photo to the full screen width
    	int screenWidth = Common.getScreenWidth(activity);
    	
        // Each page decodes its own bitmap for the id at this position, passing the screen width
        // and a height argument of 0.
        imgDisplay.setImageBitmap(Common.decodeSampledBitmapFromResource(activity.getResources(), imageResources.get(position), screenWidth, 0));
 
        container.addView(viewLayout);

        // The tag carries the position, so page 3 gets "itemImgPager3".
        viewLayout.setTag("itemImgPager" + position);
        
        return viewLayout;
    }
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Assumes the root of item_image is a RelativeLayout; any other root makes this cast
        // throw.
        RelativeLayout viewLayout = (RelativeLayout) object;

        TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
        // Clearing the bitmap drops the view's reference to it before the page is detached.
        imgDisplay.setImageBitmap(null);

        container.removeView(viewLayout);
    }
}
