/*
 * Shows one row per RideInfo: an image loaded from the string returned by getDriverPhone, a title
 * from getVehiclePlate, and up to three optional lines. Two flags on each item decide whether a
 * labelled expire line and id-number line appear, built from the pickup and dropoff notes. A
 * further label appears only when the passenger count is exactly one. The DocumentActivity
 * supplies the image-loading context and the label strings.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.DocumentActivity;
import com.bumptech.glide.request.RequestOptions;
import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

import app.model.RideInfo;
import app.util.AppLogger;
import app.util.ImageLoader;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {
    private ArrayList<RideInfo> documents;
    /**
     * Used for ImageLoader.with and for reading string resources during bind.
     */
    private DocumentActivity activity;

    public DocumentAdapter(DocumentActivity activity, ArrayList<RideInfo> documents) {
        this.documents = documents;
        this.activity = activity;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        final RideInfo info = documents.get(position);
        // Logs the image source under the "DOCUMENT_IMAGE" tag before loading it.
        AppLogger.log("DOCUMENT_IMAGE",documents.get(position).getDriverPhone());
        // Requests a 200×200 center-cropped image, with the ellipse drawable used as both
        // placeholder and error image.
        ImageLoader.with(activity).load(documents.get(position).getDriverPhone())
                .apply(new RequestOptions().override(200, 200).error(R.drawable.ellipse).placeholder(R.drawable.ellipse).centerCrop())
                .into(holder.photoView);
        // The expire line appears only when isPrepaid is true. Its text is the label string, a
        // space, then the pickup note, for example "<label> X" for note "X".
        if(info.isPrepaid()) {
            holder.expireDateView.setVisibility(View.VISIBLE);
            String expire = activity.getResources().getString(R.string.text_expire_date) + " " + info.getPickupNote();
            holder.expireDateView.setText(expire);
        } else {
            // Hidden explicitly so a recycled row does not keep the previous item's text visible.
            holder.expireDateView.setVisibility(View.GONE);
        }

        // The same pattern applies: the isShared flag gates a line built from the id-number label
        // and the dropoff note.
        if(info.isShared()) {
            holder.idNumberView.setVisibility(View.VISIBLE);
            String idNumber = activity.getResources().getString(R.string.text_id_number) + " " + info.getDropoffNote();
            holder.idNumberView.setText(idNumber);
        } else {
            holder.idNumberView.setVisibility(View.GONE);
        }

        holder.titleView.setText(info.getVehiclePlate());
        int count = info.getPassengerCount();
        TextView textView =  holder.optionView;
        // Shown only for a count of exactly 1; a count of 0 or 2 or more hides it.
        if(count == 1) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    protected class DocumentViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        MyFontTextView titleView;
        MyFontTextView idNumberView;
        MyFontTextView expireDateView;
        MyFontTextView optionView;

        public DocumentViewHolder(View view) {
            super(view);
            photoView = (ImageView) view.findViewById(R.id.ivDocumentImage);
            titleView = (MyFontTextView) view.findViewById(R.id.tvDocumentTittle);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.llDocumentUpload);
            idNumberView = (MyFontTextView) view.findViewById(R.id.tvIdNumber);
            expireDateView = (MyFontTextView) view.findViewById(R.id.tvExpireDate);
            optionView = (MyFontTextView) view.findViewById(R.id.tvOption);

        }
    }
}
