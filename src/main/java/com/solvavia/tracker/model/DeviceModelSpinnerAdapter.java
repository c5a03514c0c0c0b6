/*
 * Spinner adapter backed by two parallel lists, display names and model values, where index i in
 * one matches index i in the other. Both lists start with one empty entry at position 0.
 * requestDeviceModels appends entries from the getAllProduct response, while the count and the
 * shown text come only from the name list. Callers read the model value at the selected position
 * from deviceModelValueList.
 */
package com.solvavia.tracker.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solvavia.tracker.R;
import com.solvavia.tracker.data.OpenAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModelSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    /**
     * Public and unguarded; any change must add to or remove from both lists together, or
     * positions stop matching between name and value.
     */
    public List<String> 			deviceModelNameList = new ArrayList<>();
    public List<String> 			deviceModelValueList = new ArrayList<>();

    public interface Callback {
        void requestFinished(OpenAPI.Callback.StatusCode status);
    }

    public DeviceModelSpinnerAdapter( Context context ) {
        super();
        this.mContext = context;
        // The blank first entry gives a "nothing chosen" row and keeps index 0 aligned in both
        // lists.
        deviceModelNameList.add("");
        deviceModelValueList.add("");
    }

    /**
     * Appends the fetched products after the existing entries, so calling this again adds them a
     * second time. The callback gets OK only when the body parses, its code is 0 and it holds a
     * products array.
     */
    public void requestDeviceModels(final Callback callback){
        OpenAPI.instance().getAllProduct(new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode status, String response) {
                if (status == StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing "code" defaults to -1, so the result counts as ERROR rather
                        // than OK.
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("products");
                            // Name and value are appended in the same step, so the lists stay
                            // aligned. If a later element is not an object, entries appended
                            // before it remain even though the callback reports ERROR.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                deviceModelNameList.add(obj.optString("name", ""));
                                deviceModelValueList.add(obj.optString("model", ""));
                            }
                            callback.requestFinished(StatusCode.OK);
                        } else {
                            callback.requestFinished(StatusCode.ERROR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.requestFinished(StatusCode.ERROR);
                    }
                } else {
                    callback.requestFinished(StatusCode.ERROR);
                }
            }
        });


    }


    @Override
    public int getCount() {
        return deviceModelNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceModelNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell entries apart.
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Both views inflate the same layout and hide sub_title,
        // so the closed spinner and its drop-down rows look the same.
        if (convertView == null) {
            convertView = View
                    .inflate(mContext, R.layout.spinner_daropdown_item, null);
        }
        String s = (String) getItem(position);
        TextView data = ((TextView) convertView.findViewById(R.id.main_title));
        data.setText(s);
        convertView.findViewById(R.id.sub_title).setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View
                    .inflate(mContext, R.layout.spinner_daropdown_item, null);
        }
        String s = (String) getItem(position);
        TextView data = ((TextView) convertView.findViewById(R.id.main_title));
        data.setText(s);
        convertView.findViewById(R.id.sub_title).setVisibility(View.GONE);
        return convertView;
    }
}
