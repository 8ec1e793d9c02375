/*
 * Binds Country server entries into item_city rows showing a flag image, the country, the city and
 * a load percentage. Row taps go to an optional listener. The flag is fetched through
 * StrongSwanApplication.mImageLoader from a URL built from the flag_url string, the country code
 * and ".png". The load text is colored by one of three bands. Like the apps adapter, it stores the
 * caller's list itself rather than a copy.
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

public class AdapterCountryList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Country> items = new ArrayList<>();
    public Context ctx;
    public OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Country obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterCountryList(Context context, List<Country> items) {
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
        public TextView load;

        public OriginalViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            description = v.findViewById(R.id.description);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            load = v.findViewById(R.id.load);
        }
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;
            Country p = items.get(position);
            // For example, a country_code of "de" yields the flag_url string followed by "de.png".
            String url = StrongSwanApplication.mContext.getResources().getString(R.string.flag_url) + p.country_code + ".png";
            StrongSwanApplication.mImageLoader.from(url).load(view.image);

            view.name.setText(p.country);
            view.description.setText(p.city);
            // Shows the integer followed by a percent sign, so 42 becomes "42%". An entry built
            // with the no-arg constructor shows its default "100%".
            view.load.setText(String.valueOf(p.load) + "%");
            // The three checks cover every int with no gap or overlap: 50 or less gets
            // success_text, 51 to 75 gets warning_text, and 76 and above gets disconnect. A load
            // of 60 fails this test, passes the next and fails the last. Because exactly one
            // branch always runs, a recycled row never keeps a stale color.
            if(p.load < 51){
                view.load.setTextColor(StrongSwanApplication.mContext.getResources().getColor(R.color.success_text));
            }
            if(p.load > 50 && p.load < 76){
                view.load.setTextColor(StrongSwanApplication.mContext.getResources().getColor(R.color.warning_text));
            }
            if(p.load > 75){
                view.load.setTextColor(StrongSwanApplication.mContext.getResources().getColor(R.color.disconnect));
            }

            view.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, the tap is ignored.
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
                .inflate(R.layout.item_city, parent, false);
        // This is the only holder type the adapter creates.
        return new OriginalViewHolder(v);

    }

}
