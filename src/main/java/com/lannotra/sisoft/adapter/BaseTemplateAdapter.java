package com.lannotra.sisoft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base {@link android.widget.Adapter} used to show list of {@link android.widget.ListView}s or {@link android.widget.GridView}s
 */
public abstract class BaseTemplateAdapter extends BaseAdapter {
    /**
     * Get layout resource id
     *
     * @return layout resource id
     */
    protected abstract int getLayoutId();

    /**
     * Get context
     *
     * @return context
     */
    protected abstract Context getContext();

    /**
     * Should instantiate new {@link ItemHolder} here which is bind item views
     *
     * @return {@link ItemHolder}
     */
    protected abstract ItemHolder createHolder();

    /**
     * A holder is created and bound only when a row is inflated; recycled rows reuse the holder
     * from the tag, so subclasses should bind data in setPosition, not in bindViews.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            // The view is inflated with a null parent, so the layout parameters from the item root
            // are not applied.
            convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
            holder = createHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        holder.setPosition(position);

        return convertView;
    }

    /**
     * {@link BaseTemplateAdapter.ItemHolder} class used as view holder pattern
     */
    public interface ItemHolder {
        /**
         * Bind item views
         *
         * @param view root view of item
         */
        void bindViews(View view);

        /**
         * Set position on {@link android.widget.ListView} or {@link android.widget.GridView}.
         * Use {@link android.widget.Adapter#getItem(int)} for getting correct model on item
         *
         * @param position item position
         */
        void setPosition(int position);

    }

}
