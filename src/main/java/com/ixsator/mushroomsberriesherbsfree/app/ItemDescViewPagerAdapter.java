/*
 * Builds one description page per Item for the ItemActivity pager, showing the photo, titles,
 * edibility icon, prologue, HTML text and notes. The index of the shown photo lives in the static
 * ItemActivity.itemImagePos, which every page shares. Prev/next clicks on any page move that index
 * for all pages and copy it to itemImagePosPrevious. On tablets, tapping the photo opens
 * FullScreenImageActivity at that index. instantiateItem returns the inflated layout as the page
 * key, and destroyItem clears its images before removing it.
 */
package com.ixsator.mushroomsberriesherbsfree.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.FullScreenImageActivity;
import com.ixsator.mushroomsberriesherbsfree.ItemActivity;
import com.ixsator.mushroomsberriesherbsfree.R;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.Item;

import java.util.List;

public class ItemDescViewPagerAdapter extends PagerAdapter {

    private ItemActivity activity;
    private LayoutInflater inflater;
    private List<Entity> items;
 
    public ItemDescViewPagerAdapter(ItemActivity activity, List<Entity> items) {
        this.activity = activity;
        this.items = items;
    }
 
    @Override
    public int getCount() {
        return items.size();
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Every entry must be an Item; any other Entity makes this cast throw.
        final Item item = (Item) items.get(position);

    	inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
        View viewLayout = inflater.inflate(R.layout.item_desc, container, false);
        
        final List<Integer> images = activity.getImages(item);

        // The stored index is used only if this item has that many photos, otherwise the first
        // photo is used: with 3 photos, an index of 5 falls back to 0.
        final ImageView itemImage = (ImageView) viewLayout.findViewById(R.id.item_img);
        
        // scale the photo: half the screen width when the orientation is 0
    	itemImage.setImageBitmap(Common.decodeSampledBitmapFromResource(activity.getResources(),
    											images.get(images.size() > ItemActivity.itemImagePos ? ItemActivity.itemImagePos : 0),
    											Common.getScreenWidth(activity) / (activity.getOrientation() == 0 ? 2 : 1),
    											0));
        //если это планшет - предусмотрим переход на полноэкранную фотографию:
    	if (Common.isTablet(activity)) {
	        // Only tablets get this click; the extras id, category and pos identify the item and
	        // the same clamped photo index.
	        itemImage.setClickable(true);
	        itemImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, FullScreenImageActivity.class);
		            intent.putExtra("id", item.getItemId());
		            intent.putExtra("category", item.getCategoryId());
		            intent.putExtra("pos", images.size() > ItemActivity.itemImagePos ? ItemActivity.itemImagePos : 0);
					activity.startActivity(intent);
				}
			});
    	}
        
        TextView itemTitleAdvanced = (TextView) viewLayout.findViewById(R.id.item_title_advanced);
        itemTitleAdvanced.setText(item.getTitleAdvanced());

        TextView itemAdditional = (TextView) viewLayout.findViewById(R.id.item_additional);
        itemAdditional.setText(item.getAdditional());

        ImageView edibilityIcon = (ImageView) viewLayout.findViewById(R.id.edibility_icon);
        // The icon is looked up by name, so edibility id 2 resolves to the drawable "edibility2";
        // if no such drawable exists, getIdentifier returns 0.
        edibilityIcon.setImageResource(activity.getResources().getIdentifier("drawable/edibility" + item.getEdibilityId(), "drawable", activity.getPackageName()));

        TextView itemPrologue = (TextView) viewLayout.findViewById(R.id.item_prologue);
        itemPrologue.setText(item.getPrologue());

        TextView itemText = (TextView) viewLayout.findViewById(R.id.item_text);
        // If HTML parsing throws, the raw text is shown instead.
        try {
            CharSequence styledHtmlText = Html.fromHtml(item.getText());
            itemText.setText(styledHtmlText);
        }
        catch (Exception e) {
            itemText.setText(item.getText());
        }

        //show notes
        activity.showNotes(viewLayout, item);

        final ImageButton prevImg = (ImageButton) viewLayout.findViewById(R.id.button_prev_img);
        final ImageButton nextImg = (ImageButton) viewLayout.findViewById(R.id.button_next_img);

        // These checks only switch buttons on; when a condition fails, the button keeps the
        // visibility set in the layout. For example, 3 photos at index 0 turns on next but not
        // prev.
        if (ItemActivity.itemImagePos > 0 && images.size() > ItemActivity.itemImagePos) {
            prevImg.setVisibility(View.VISIBLE);
        }
        if (ItemActivity.itemImagePos < images.size() - 1) {
             nextImg.setVisibility(View.VISIBLE);
        }

        prevImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pre-decrement moves the shared index before loading, for example from 2 to
                // 1, then loads that photo at full screen width. Prev hides on reaching 0, and
                // next reappears when a later photo exists.
                if (ItemActivity.itemImagePos > 0) {
                    itemImage.setImageBitmap(Common.decodeSampledBitmapFromResource(activity.getResources(),
                            images.get(--ItemActivity.itemImagePos), Common.getScreenWidth(activity), 0));
                    if (ItemActivity.itemImagePos == 0) {
                        prevImg.setVisibility(View.GONE);
                    }
                    if (nextImg.getVisibility() == View.GONE && ItemActivity.itemImagePos < images.size() - 1) {
                        nextImg.setVisibility(View.VISIBLE);
                    }
                    ItemActivity.itemImagePosPrevious = ItemActivity.itemImagePos;
                }
            }
        });

        nextImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors prev: with 3 photos, index 1 becomes 2, the last one, so next hides and
                // prev shows.
                if (ItemActivity.itemImagePos < images.size() - 1) {
                    itemImage.setImageBitmap(Common.decodeSampledBitmapFromResource(activity.getResources(),
                            images.get(++ItemActivity.itemImagePos), Common.getScreenWidth(activity), 0));
                    if (ItemActivity.itemImagePos == images.size() - 1) {
                        nextImg.setVisibility(View.GONE);
                    }
                    if (prevImg.getVisibility() == View.GONE && ItemActivity.itemImagePos > 0) {
                        prevImg.setVisibility(View.VISIBLE);
                    }
                    ItemActivity.itemImagePosPrevious = ItemActivity.itemImagePos;
                }
            }
        });

        container.addView(viewLayout);

        viewLayout.setTag("itemDescPager" + position);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Assumes the root of item_desc is a RelativeLayout; any other root makes this cast throw.
        RelativeLayout viewLayout = (RelativeLayout) object;

        ImageView itemImage = (ImageView) viewLayout.findViewById(R.id.item_img);
        // The photo, the icon and both buttons have their drawables cleared, so the detached view
        // keeps no references to them.
        itemImage.setImageBitmap(null);

        ImageView edibilityIcon = (ImageView) viewLayout.findViewById(R.id.edibility_icon);
        edibilityIcon.setImageDrawable(null);

        ImageButton prevImg = (ImageButton) viewLayout.findViewById(R.id.button_prev_img);
        prevImg.setImageDrawable(null);

        ImageButton nextImg = (ImageButton) viewLayout.findViewById(R.id.button_next_img);
        nextImg.setImageDrawable(null);

        container.removeView(viewLayout);
    }
}
