/*
 * Abstract adapter listing Prediction items, showing each item's primary text as a card row. Each
 * holder listens on both its card body and its delete view. On a tap it reads the adapter position
 * and forwards it to onCardSelected or onCardDelete, which a subclass must implement. The
 * ResponseParser singleton is initialised with the activity when the adapter is constructed.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.PaymentActivity;
import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

import app.model.Prediction;
import app.network.ResponseParser;
import app.util.AppLogger;

public abstract class PaymentCardAdapter extends RecyclerView.Adapter<PaymentCardAdapter.CardViewHolder> {
    private ArrayList<Prediction> cards;
    private PaymentActivity activity;
    /**
     * The singleton is initialised with the activity in the constructor.
     */
    private ResponseParser session;

    public PaymentCardAdapter(PaymentActivity activity, ArrayList<Prediction> cards) {
        this.cards = cards;
        this.activity = activity;
        session = ResponseParser.getInstance();
        session.init(activity);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_payment_card_list, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        String cardNo = cards.get(position).getPrimaryText();
        // Logs the displayed card text under the "cardNo" tag.
        AppLogger.log("cardNo", cardNo);
        holder.cardNumberView.setText(cardNo);
        // The card container is made visible on every bind.
        holder.cardLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * The holder is its own click listener, so both views share one handler that branches on view
     * id.
     */
    protected class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView cardNumberView;
        MyFontTextView deleteView;
        CardView cardLayout;

        public CardViewHolder(View itemView) {
            super(itemView);
            cardNumberView = (TextView) itemView.findViewById(R.id.tvCardNo);
            deleteView = (MyFontTextView) itemView.findViewById(R.id.ivCardDelete);
            cardLayout = (CardView) itemView.findViewById(R.id.llCreditCard);
            // Listeners are attached once per holder rather than per bind, so the position is
            // looked up at tap time instead of being captured.
            cardLayout.setOnClickListener(this);
            deleteView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) while a row is being
            // removed or before layout. Such taps are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // The tapped view's id selects the callback; taps on other views are ignored.
            if (id == R.id.ivCardDelete) {
                onCardDelete(getAdapterPosition());
            } else if (id == R.id.llCreditCard) {
                onCardSelected(getAdapterPosition());
            }
        }
    }

    /**
     * Receives the adapter position at the moment of the tap.
     */
    public abstract void onCardSelected(int position);
    public abstract void onCardDelete(int position);

}
