/*
 * Supplies a reusable list adapter base for a generic item type, backed by a mutable list. getView
 * reuses a recycled row by reading back the holder stored in its tag, or asks the subclass to
 * build a new holder through createViewHolder. In both cases it then has the subclass fill the row
 * through bindViewHolder. The list-editing methods change the data but do not call
 * notifyDataSetChanged, so callers must do that.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BeaconBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> items;

    public BeaconBaseAdapter(Context context) {
        this.context = context;
        // Starting with an empty list lets addMoreItems and removeAllItems work before setItems is
        // ever called.
        items = new ArrayList<>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list, which setItems accepts, is reported as zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ViewHolder holder;
        // A null view means there is no recycled row, so a new holder and view are built;
        // otherwise the holder comes from the tag that the ViewHolder constructor stored.
        if (view == null) {
            holder = createViewHolder(position, inflater, parent);
            view = holder.itemView;
        } else {
            holder = (ViewHolder) view.getTag();
        }
        bindViewHolder(position, holder, view, parent);
        return view;
    }

    protected abstract ViewHolder createViewHolder(final int position, LayoutInflater inflater, ViewGroup parent);

    protected abstract void bindViewHolder(int position, ViewHolder viewHolder, View convertView, ViewGroup parent);

    /**
     * A subclass must pass the row's root view, because the constructor stores this holder in that
     * view's tag and getView casts the tag back to a ViewHolder when the row is reused.
     */
    public static abstract class ViewHolder {

        View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            this.itemView.setTag(this);
        }

    }

    public void setItems(List<T> items) {
        // The caller's list itself is kept rather than a copy, so later changes the caller makes
        // to it show up here once the adapter is notified.
        this.items = items;
    }

    public void addMoreItems(List<T> items) {
        this.items.addAll(items);
    }

    public void addMoreItems(int position ,List<T> items) {
        this.items.addAll(position, items);
    }

    public void removeAllItems() {
        this.items.clear();
    }

    public List<T> getItems() {
        return this.items;
    }
}
