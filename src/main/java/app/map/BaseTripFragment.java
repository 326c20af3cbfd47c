package app.map;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belnotec.MainDrawerActivity;

import app.network.ResponseListener;

/**
 * What the map and trip fragments share: the hosting MainDrawerActivity, clicks and server replies.
 */
public abstract class BaseTripFragment extends Fragment implements View.OnClickListener, ResponseListener {
    protected MainDrawerActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainDrawerActivity) context;
    }
}
