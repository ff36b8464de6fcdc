/*
 * Shows a fixed number of logo cells, drawing each logo from a drawable named in elementsInfo and
 * reporting the paired integer to a listener when the logo is tapped. The count comes from
 * numOfElements rather than from the list, so cells past the end of elementsInfo are shown blank.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telmeLix.R;

import java.util.ArrayList;

public class NewStartAdapter extends RecyclerView.Adapter<NewStartAdapter.ViewHolder> {
    public Context mContext;
    private LayoutInflater mInflater;
    int numOfElements;
    ArrayList<Pair<String, Integer>> elementsInfo;
    private NewStartAdapterListener myListener;

    public NewStartAdapter(Context context, int mNumOfElements, ArrayList<Pair<String, Integer>> mElementsInfo) {
        mContext = context;
        numOfElements = mNumOfElements;
        mInflater = LayoutInflater.from(mContext);
        elementsInfo = mElementsInfo;
    }

    public void setMyListener(NewStartAdapterListener myListener) {
        this.myListener = myListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_new_start_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(elementsInfo.size()>position) {
            // The drawable is looked up by its resource name at bind time; the paired integer goes
            // into the view's tag, so the click handler reads it back from the tapped view.
            holder.itemLogo.setImageResource(mContext.getResources().getIdentifier(elementsInfo.get(position).first, "drawable", mContext.getPackageName()));
            holder.itemLogo.setTag(elementsInfo.get(position).second);

            holder.itemLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myListener != null) {
                        myListener.onNewStartAdapterClick((int) v.getTag());
                    }
                }
            });
        } else {
            // A recycled holder may still carry another item's logo, tag and listener.
            holder.itemLogo.setImageDrawable(null);
            holder.itemLogo.setTag(null);
            holder.itemLogo.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // May exceed elementsInfo.size(); onBindViewHolder clears those extra cells.
        return numOfElements;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView itemLogo;

        public ViewHolder(View itemView) {
            super(itemView);
            itemLogo = (ImageView) itemView.findViewById(R.id.itemLogo);
        }
    }

    /**
     * Receives the integer paired with the tapped logo; clicks are dropped while no listener is
     * set.
     */
    public interface NewStartAdapterListener {
        public void onNewStartAdapterClick(int tag);
    }
}
