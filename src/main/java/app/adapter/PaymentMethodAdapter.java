/*
 * Shows payment method names in a RecyclerView and reports which row was tapped. Each row displays
 * a Rating's comment. A click on the row calls the subclass's onPaymentSelected with the position
 * the row was bound at. The caller's list is kept, not copied.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Rating;

import com.belnotec.R;

import java.util.ArrayList;

public abstract class PaymentMethodAdapter extends RecyclerView.Adapter
        <PaymentMethodAdapter.PaymentMethodViewHolder> {

    private ArrayList<Rating> payments;

    public PaymentMethodAdapter(Context context, ArrayList<Rating> payments) {
        this.payments = payments;
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_payment_list, parent, false);
        return new PaymentMethodViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onBindViewHolder(PaymentMethodViewHolder holder, final int position) {

        holder.nameView.setText(payments.get(position).getComment());

        // A new listener is created on every bind, so a recycled row reports the position it was
        // most recently bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPaymentSelected(position);
            }
        });
    }

    /**
     * Receives the position captured at bind time; the subclass maps it back to its own list.
     */
    public abstract void onPaymentSelected(int position);

    protected class PaymentMethodViewHolder extends RecyclerView.ViewHolder{

        TextView nameView;

        public PaymentMethodViewHolder(View rootView) {
            super(rootView);
            nameView = rootView.findViewById(R.id.tvPaymentName);
        }
    }
}
