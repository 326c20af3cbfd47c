/*
 * Feeds an AdapterView with one item_trip_payment_list row per Rating, each showing that rating's
 * comment in the tvPaymentName view. getView reuses a recycled row when one is passed in and keeps
 * that row's view holder in its tag. getItem returns the comment string itself, not the Rating.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belnotec.R;
import com.belnotec.components.MyAppTitleFontTextView;

import app.model.Rating;

import java.util.ArrayList;

public class PaymentListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * This field is overwritten on each getView call; the holder that belongs to a row lives in
     * that row's tag, not here.
     */
    private PaymentViewHolder holder;
    private ArrayList<Rating> payments;

    /**
     * constructor.
     *
     * @param context    context
     * @param  payments payment mode
     */
    public PaymentListAdapter(Context context, ArrayList<Rating> payments) {
        this.payments = payments;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public String getItem(int i) {
        return payments.get(i).getComment();
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a newly inflated row is searched with findViewById; a recycled row gets its holder
        // back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_trip_payment_list, parent, false);
            holder = new PaymentViewHolder();
            holder.nameText = (MyAppTitleFontTextView) view.findViewById(R.id.tvPaymentName);
            view.setTag(holder);
        } else {
            holder = (PaymentViewHolder) view.getTag();
        }
        holder.nameText.setText(payments.get(position).getComment());
        return view;
    }

    private class PaymentViewHolder {
        MyAppTitleFontTextView nameText;
    }
}
