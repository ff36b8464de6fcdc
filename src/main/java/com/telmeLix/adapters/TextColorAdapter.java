/*
 * Shows a grid of colour swatches, each drawn through a mask bitmap, and tracks one selected
 * swatch for either the text colour or the outline colour, depending on
 * EditorActivity.outlineSettings. The constructor marks the swatch matching the current global
 * colour, and onBindViewHolder renders the swatch and its tick. A tap asks the
 * CustomDialogInterface whether the colour may be used. If it may, the selection moves and the new
 * value is written back to TelmeLix.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telmeLix.EditorActivity;
import com.telmeLix.R;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;

public class TextColorAdapter extends RecyclerView.Adapter<TextColorAdapter.ViewHolder> {


    Context context;
    ArrayList<CustomGridInfo> data;
    LayoutInflater inflater;
    CustomDialogInterface mInterface;
    /**
     * Index of the swatch marked selected; it stays 0 when no swatch matched, so the first
     * accepted tap clears item 0's flag.
     */
    private int lastTextPosition;

    public TextColorAdapter(Context c, ArrayList<CustomGridInfo> d , CustomDialogInterface in) {
        context = c;
        // The list is copied, but its CustomGridInfo objects are shared, so isSeleted changes made
        // here are visible to the caller.
        data = new ArrayList<>();
        data.addAll(d);
        inflater = LayoutInflater.from(context);

        mInterface = in;

        for (int i=0; i<data.size(); i++){
            CustomGridInfo cgi = data.get(i);
            // A current colour of 0 skips the item and leaves its flag as it was. Otherwise only
            // an exact match is flagged, and if several match, the last one becomes
            // lastTextPosition.
            if(EditorActivity.outlineSettings){

                if(TelmeLix.CURRENT_OUTLINE_COLOR == 0){
                    continue;
                }else {
                    if (TelmeLix.CURRENT_OUTLINE_COLOR == (cgi.color)){
                        cgi.isSeleted = true;
                        lastTextPosition= i;
                    } else {
                        cgi.isSeleted = false;
                    }
                }
            }
            else{
                if(TelmeLix.CURRENT_TEXT_COLOR == 0){
                    continue;
                }else {
                    if (TelmeLix.CURRENT_TEXT_COLOR == (cgi.color)){
                        cgi.isSeleted = true;
                        lastTextPosition= i;
                    } else {
                        cgi.isSeleted = false;
                    }
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_dialog_text_color, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        holder.imgCheckDialog.setVisibility(View.INVISIBLE);
        // The swatch colour fills a 120 x 120 bitmap; if filling throws, black is used.
        Bitmap image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        try{
            image.eraseColor(data.get(position).color);
        }catch (Exception ex){
           image.eraseColor(Color.BLACK);
        }


        // The mask is decoded on every bind. It is drawn first, then the scaled colour bitmap with
        // SRC_IN, which keeps the colour only where the mask is already opaque. For a 96 x 96 mask
        // the colour is scaled by 96 / 120 = 0.8 on each axis to cover it.
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));
        Bitmap pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(pomBM);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(false);

        Matrix matrix = new Matrix();
        c.drawBitmap(mask, matrix, p);

        Matrix matrix1 = new Matrix();
        matrix1.postScale((float) mask.getWidth() / (float) image.getWidth(),
                (float) mask.getHeight() / (float) image.getHeight());
        Xfermode srcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        p.setXfermode(srcIn);
        c.drawBitmap(image.copy(image.getConfig(), true), matrix1, p);
        holder.imgQueue.setImageBitmap(pomBM);
        image.recycle();
        if(data.get(position).isSeleted){
            holder.imgCheckDialog.setVisibility(View.VISIBLE);
        } else{
            holder.imgCheckDialog.setVisibility(View.INVISIBLE);
        }

        // The row's position is stored in the tag and read back on click.
        holder.imgQueue.setTag(position);
        holder.imgQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();

                // The selection moves only when the interface accepts the colour. The old row is
                // unflagged, the new one flagged and both rows rebound, and the colour is stored
                // as the outline or text colour by the current mode. Tapping the already selected
                // swatch clears and then sets its own flag, so it stays selected.
                boolean canSelect = mInterface.onTextColorClick(data.get(position).color);
                if(canSelect){
                    data.get(lastTextPosition).isSeleted = false;
                    notifyItemChanged(lastTextPosition);

                    data.get(position).isSeleted = true;
                    notifyItemChanged(position);

                    if(EditorActivity.outlineSettings)
                        TelmeLix.CURRENT_OUTLINE_COLOR = data.get(position).color;
                    else {
                        TelmeLix.CURRENT_TEXT_COLOR = data.get(position).color;
                    }
                    lastTextPosition = position;

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgQueue;
        private ImageView imgCheckDialog;
        int position;

        private RelativeLayout rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            imgQueue = (ImageView) itemView.findViewById(R.id.imgQueue);
            imgCheckDialog = (ImageView) itemView.findViewById(R.id.imgCheckDialog);
        }
    }

    /**
     * Return true to let the tapped colour become the selection; false leaves the selection and
     * the stored colours unchanged.
     */
    public interface CustomDialogInterface{
        public boolean onTextColorClick(int color);
    }
}
