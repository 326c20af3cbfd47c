/*
 * Shows a transparent-background, full-width dialog that lists payment methods, held as Rating
 * objects, in a RecyclerView. A tap reports the method at the tapped position through the abstract
 * onMethodSelected. The constructor sets the layout and window and stores the list. The list and
 * adapter are wired in onCreate, which runs when the dialog is first shown.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.R;

import app.adapter.PaymentMethodAdapter;
import app.model.Rating;

import java.util.ArrayList;

public abstract class PaymentSelectionDialog extends Dialog {

    private Context context;

    private RecyclerView gatewayList;
    private PaymentMethodAdapter gatewayAdapter;

    private ArrayList<Rating> methods;

    public PaymentSelectionDialog(Context baseContext, ArrayList<Rating> arrMethods) {
        super(baseContext);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment_selection);

        context = baseContext;
        // The caller's list is stored by reference, so the adapter and the tap callback read that
        // same list.
        methods = arrMethods;

        WindowManager.LayoutParams params = getWindow().getAttributes();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gatewayList = (RecyclerView) findViewById(R.id.rcvPaymentGateway);
        gatewayList.setLayoutManager(new LinearLayoutManager(context));

        // Anonymous adapter subclass: the tapped position indexes methods, and that item is passed
        // to the subclass.
        gatewayAdapter = new PaymentMethodAdapter(context, methods) {
            @Override
            public void onPaymentSelected(int position) {
                onMethodSelected(getMethods().get(position));
            }
        };

        gatewayList.setAdapter(gatewayAdapter);
    }

    public abstract void onMethodSelected(Rating payment);

    private ArrayList<Rating> getMethods() {
        return methods;
    }
}
