/*
 * Adapts a list of ListviewPreview items to a RecyclerView. Every row is inflated from the one
 * layout resource given to the constructor, and all binding is handed to the CustomMethod callback
 * along with the item's JSONObject, so the caller decides how fields map to views. The list is
 * kept by reference, so the row count follows the list's current size.
 */
package com.zalveno.android.modul.recyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalveno.android.modul.listview.ListviewPreview;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Inflates one row layout per item and leaves the binding of each row to the caller's CustomMethod.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    Context context;
    ArrayList<ListviewPreview> data;
    int layout;
    CustomMethod customMethod;

    public RecyclerViewAdapter(Context context, ArrayList<ListviewPreview> data, int layout, CustomMethod customMethod) {
        this.context = context;
        this.data = data;
        this.layout = layout;
        this.customMethod = customMethod;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's params resolve.
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only the item's object reaches the callback, not the ListviewPreview holding it.
        customMethod.onBindViewHolder(holder, position, data.get(position).object);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View v;

        public ViewHolder(View v) {
            super(v);
            this.v = v;
        }
    }

    /**
     * Implemented by the caller to fill the row views held in holder.v.
     */
    public interface CustomMethod {
        void onBindViewHolder(ViewHolder holder, int position, JSONObject model);
    }
}
