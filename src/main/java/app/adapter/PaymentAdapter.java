/*
 * Supplies payment method names to a list or spinner through the BaseAdapter interface. Each row
 * is a single text view showing the Rating's comment, and getItem returns that same string. Rows
 * are recycled by keeping a holder in each view's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.Rating;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

public class PaymentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Rating> payments;
    /**
     * Reassigned on every getView call to the holder of the row being bound; it carries no state
     * between calls.
     */
    private PaymentViewHolder currentHolder;

    public PaymentAdapter(Context context, ArrayList<Rating> apps) {
        payments = apps;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A new row is inflated once and its holder is stored in the tag; recycled rows reuse that
        // holder and skip findViewById.
        if (view == null) {

            view = inflater.inflate(R.layout.item_payment_list, viewGroup, false);
            currentHolder = new PaymentViewHolder();
            currentHolder.nameView = view.findViewById(R.id.tvPaymentName);

            view.setTag(currentHolder);

        } else {
            currentHolder = (PaymentViewHolder) view.getTag();
        }

        currentHolder.nameView.setText(payments.get(position).getComment());

        return view;
    }

    private class PaymentViewHolder {
        MyFontTextView nameView;
    }
}
