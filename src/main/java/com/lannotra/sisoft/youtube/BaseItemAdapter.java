/*
 * Gives list adapters a common row-building step: a row view is inflated from the subclass's
 * layout once, gets a ViewHolder stored in its tag, and is then reused so that only bind(pos) runs
 * for it again.
 */
package com.lannotra.sisoft.youtube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseItemAdapter extends BaseAdapter {
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view skips inflation and bindViews, so bind must reset everything it changes
		// on a row.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
			holder = createHolder();
			holder.bindViews(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.bind(pos);
		return view;
	}

	protected abstract Context getContext();

	protected abstract int getLayoutId();

	protected abstract BaseItemAdapter.ViewHolder createHolder();

	protected interface ViewHolder {
		void bindViews(View view);

		void bind(int pos);
	}

}
