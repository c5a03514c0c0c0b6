/*
 * Backs a device list with JSON device objects, starting from the shared list held by
 * DataCacheManager and narrowing it with a text filter. getView inflates a new row or reuses an
 * old one, keeps the row's HomeViewHolder in the row's tag, and hands the view, holder and item to
 * a ViewCallback that fills the row. With no callback, the row is returned unfilled. The filter
 * builds a new list in performFiltering, and publishResults swaps it into mObjects under the same
 * lock that getCount, getItem and getPosition use. The two refresh methods swap in a list without
 * filtering.
 */
package com.solvavia.tracker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.solvavia.tracker.R;
import com.solvavia.tracker.data.DataCacheManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Guards reads of mObjects and the filter's swap of it; this class replaces the list object
	 * but never edits its contents.
	 */
	private Object lock = new Object();
	private List<JSONObject> mObjects;
	private Context mContext;
	private ViewCallback mViewCallback;
	private ArrayFilter mFilter;
	
	public interface ViewCallback {
		void updateView(View convertView, HomeViewHolder homeViewHolder,JSONObject detail);
	}
	
	public HomeListAdapter(Context context, ViewCallback callback) {
		this.mContext = context;
		this.mViewCallback = callback;
		// Starts with the cache's own list object, so devices the cache appends show up here on
		// the next redraw, until a filter or refresh swaps in another list.
		this.mObjects = DataCacheManager.instance().getObjects();
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return mObjects.size();
		}	
	}

	@Override
	public Object getItem(int position) {
		synchronized (lock) {
			return mObjects.get(position);
		}
	}

	/**
	 * Matches on the "imei" string rather than object identity, so a newer JSON object for the
	 * same device still finds its row. Returns -1 when no row matches, or when either object lacks
	 * "imei", because the JSONException ends the search.
	 */
	public int getPosition(JSONObject item) {
		synchronized (lock) {
			try {
				String imei = item.getString("imei");
				for (int i = 0; i < mObjects.size(); i++) {
					if (imei.equals(mObjects.get(i).getString("imei"))) {
						return i;
					}	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change whenever filtering changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		HomeViewHolder holder = null;
		if (convertView == null) {
			// Inflated with no parent. The holder is created once per new row and reused through
			// the tag when a row is recycled.
			view = View.inflate(mContext, R.layout.list_device_item, null);
			holder = new HomeViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HomeViewHolder) convertView.getTag();
		}
		if (mViewCallback != null) {
			JSONObject detail = (JSONObject) getItem(position);
			mViewCallback.updateView(view, holder, detail);
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}
	
	private class ArrayFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			List<JSONObject> result;
			// A null or empty query restores the cache's full list itself, not a copy.
			if (prefix == null || prefix.length() == 0) {
				result = DataCacheManager.instance().getObjects();
				results.values = result;
				results.count = result.size();
			} else {
				List<JSONObject> allList = DataCacheManager.instance().getObjects();
				String prefixString = prefix.toString().toLowerCase();

				final int count = allList.size();
				final ArrayList<JSONObject> newValues = new ArrayList<JSONObject>();

				for (int i = 0; i < count; i++) {
					final JSONObject value = allList.get(i);
					try{
                        // Each device is matched against "name, imei" in lower case. For example,
                        // the query "ab" against a device named "Cab" with imei 123 gives "cab,
                        // 123", which matches; a query can also match across the ", " separator. A
                        // device without a "config" object throws and is left out of the results.
                        String configName = value.getJSONObject("config").optString("name");
                        String device = value.optString("imei");
                        String text = String.format("%s, %s",configName,device);
						final String valueText = text.toLowerCase();
						if (valueText.contains(prefixString)) {
							newValues.add(value);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}

				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (lock) {
				mObjects = (List<JSONObject>) results.values;
			}
			// A non-empty result notifies observers that the data changed; an empty result marks
			// the data set invalid.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
	
	public void refresh(List<JSONObject> objects) {
		this.mObjects = objects;
	}
	
	public void refresh() {
		this.mObjects = DataCacheManager.instance().getObjects();
	}

}
