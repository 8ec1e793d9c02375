/*
 * Binds a list of AppList entries into RecyclerView rows inflated from item_app, showing each
 * app's icon, label and package name. Rows whose package maps to true in
 * StrongSwanApplication.AppsPrefs get the enable_app background. Row taps go to whatever
 * OnItemClickListener was set, along with the tapped entry and its index. The constructor stores
 * the caller's list itself rather than a copy, so the caller must notify the adapter after
 * changing that list.
 */
package com.gallarel.two.vpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.logic.StrongSwanApplication;

public class AdapterAppsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The initial empty list is replaced by the constructor's argument.
     */
    public List<AppList> items = new ArrayList<>();
    public Context ctx;
    public OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, AppList obj, int position);
    }

    /**
     * Can be set before or after rows are bound, because each click reads this field at tap time;
     * while it is null, taps do nothing.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterAppsList(Context context, List<AppList> items) {
        this.items = items;
        ctx = context;
    }

    @Override
    public int getItemCount() {
        return items.size();

    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView name;
        public TextView description;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            description = v.findViewById(R.id.description);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;
            AppList p = items.get(position);
            view.image.setImageDrawable(p.getIcon());
            view.name.setText(p.getName());
            view.description.setText(p.getPkg());
            // AppsPrefs is keyed by package name rather than label, the same key AppList uses when
            // it reads an app's status.
            if(StrongSwanApplication.AppsPrefs.getBoolean(p.getPkg(), false)){
                view.lyt_parent.setBackgroundResource(R.color.enable_app);
            } else {
                // Resource 0 clears the background, so a recycled row that last showed an enabled
                // app does not keep its highlight.
                view.lyt_parent.setBackgroundResource(0);
            }

            view.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, items.get(position), position);
                    }
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        // Every view type gets this holder, so the instanceof check in onBindViewHolder always
        // passes.
        return new OriginalViewHolder(v);

    }

}
