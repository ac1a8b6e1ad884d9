/*
 * Adapter for the category picker list: it serves fixed, parallel arrays of names, ids and icons
 * by row position and shows a check mark on the one selected row. getCount and getItem read the id
 * array, while each row's holder reads the name and icon arrays at the same position. All three
 * arrays must therefore stay the same length and in the same order. setSelected changes the marked
 * row and asks the list to redraw.
 */
package com.lannotra.sisoft.category;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotra.sisoft.R;
import com.lannotra.sisoft.adapter.BaseTemplateAdapter;

public class CategoryAdapter extends BaseTemplateAdapter {


    /**
     * Index i of categoryNames, categoryIds and categoryIcons describes the same row; each array
     * holds 15 entries.
     */
    public String[] categoryNames = {"All","Autos & Vehicles", "Comedy", "Entertainment", "Film & Animation", "Music", "Gaming",
            "Howto & Style", "News & Politics", "People & Blogs", "Pets & Animals", "Science & Technology",  "Sports", "Travel & Events","Education"};
    public String[] categoryIds = {"", "2", "23", "24", "1", "10", "20", "26", "25", "22", "15", "28", "17", "19", "27"};
    public Integer[] categoryIcons = {R.drawable.mainmenu_hot_normal, R.drawable.mainmenu_car_normal, R.drawable.mainmenu_comedy_normal, R.drawable.mainmenu_entertainment_normal,
            R.drawable.mainmenu_film_normal, R.drawable.mainmenu_music_normal, R.drawable.mainmenu_game_normal, R.drawable.mainmenu_hot_normal, R.drawable.mainmenu_news_normal,
            R.drawable.mainmenu_people_normal, R.drawable.mainmenu_pet_normal, R.drawable.mainmenu_science_normal, R.drawable.mainmenu_sport_normal, R.drawable.mainmenu_travel_normal, R.drawable.mainmenu_education_normal
    };

    private Context context;
    /**
     * Starts at 0, so the first row is checked until setSelected is called.
     */
    private int selectedIndex = 0;

    public CategoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return categoryIds.length;
    }

    @Override
    public Object getItem(int pos) {
        // Returns the id at pos rather than the name; callers read the name through
        // getCategoryName.
        return categoryIds[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_category_list;
    }

    public String getCategoryName(int pos) {
        return categoryNames[pos];
    }

    @Override
    protected ItemHolder createHolder() {
        return new CategoryViewHolder();
    }


    public void setSelected(int pos) {
        selectedIndex = pos;
        // notifyDataSetChanged makes the visible rows rebind, which moves the check mark to the
        // new position.
        notifyDataSetChanged();
    }

    private class CategoryViewHolder implements ItemHolder {
        TextView nameView;
        ImageView iconView,checkView;

        @Override
        public void bindViews(View v) {
            nameView = (TextView) v.findViewById(R.id.tv_countryname);
            iconView = (ImageView) v.findViewById(R.id.img_coutry);
            checkView = (ImageView) v.findViewById(R.id.img_checked);

        }

        @Override
        public void setPosition(int pos) {
            nameView.setText(categoryNames[pos]);
            iconView.setImageResource(categoryIcons[pos]);
            // Both branches set visibility, so a mark never carries over from an earlier binding
            // of the same row view.
            if (selectedIndex == pos) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.GONE);
            }
        }
    }
}
