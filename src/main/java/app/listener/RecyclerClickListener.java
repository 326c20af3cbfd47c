package app.listener;

import android.view.View;

/**
 * A tap or long press on a RecyclerView row, with the row's adapter position.
 */
public interface RecyclerClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
