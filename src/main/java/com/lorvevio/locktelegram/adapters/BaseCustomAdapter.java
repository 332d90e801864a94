/*
 * Supplies list adapters with item count, item lookup and ids over a held list, plus an inflater
 * and a row layout id for a subclass's getView. The one-argument constructor starts with an empty
 * list and layout id 0.
 */
package com.lorvevio.locktelegram.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for list adapters over a list of items, each row inflated from one layout.
 */
public abstract class BaseCustomAdapter<T> extends BaseAdapter {

	/**
	 * Kept as given, not copied, so outside changes to this list show in the adapter once it is
	 * told to refresh.
	 */
	protected List<T> data;
	protected LayoutInflater mInflater;
	protected int mViewResourceId;

	public BaseCustomAdapter(Context ctx) {
		this(ctx, 0, new ArrayList<T>());
	}

	public BaseCustomAdapter(Context ctx, int viewResourceId, List<T> data) {
		this.mInflater = LayoutInflater.from(ctx);
		this.mViewResourceId = viewResourceId;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change whenever items move in the list.
		return position;
	}
}
