/*
 * Binds a list of drawable ids to reused item views. onBindViewHolder stores each id as its view's
 * tag, and the click listener reads the tag back, so a tap reports the id that view is showing
 * now. Taps report nothing until setMyListener has been given a listener. The adapter keeps the
 * list it is given rather than a copy of it.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telmeLix.R;

import java.util.ArrayList;

/**
 * Grid of collage layouts. Each item shows a collages_* drawable and a tap reports that
 * drawable's id, so the choice does not depend on the order of the list.
 */
public class ChoseCollageAdapter extends RecyclerView.Adapter<ChoseCollageAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private ArrayList<Integer> collages;
    private ChooseCollageAdapterListener myListener;

    public ChoseCollageAdapter(Context context, ArrayList<Integer> collages) {
        mInflater = LayoutInflater.from(context);
        this.collages = collages;
    }

    public void setMyListener(ChooseCollageAdapterListener myListener) {
        this.myListener = myListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_chose_collage, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder may be reused from another position, so both the image and the tag are set
        // again on every bind; a stale tag would report an earlier item's id.
        holder.itemCollage.setImageResource(collages.get(position));
        holder.itemCollage.setTag(collages.get(position));
        holder.itemCollage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myListener != null) {
                    // setTag boxed the id as an Integer, and this cast unboxes it.
                    myListener.onClick((int) v.getTag());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return collages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView itemCollage;

        public ViewHolder(View itemView) {
            super(itemView);
            itemCollage = (ImageView) itemView.findViewById(R.id.itemCollage);
        }
    }

    /**
     * tag is the drawable id of the tapped item, not its position.
     */
    public interface ChooseCollageAdapterListener {
        void onClick(int tag);
    }
}
