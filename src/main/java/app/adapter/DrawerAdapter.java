/*
 * Navigation drawer list with a header row at position 0 and one menu row for each entry of two
 * parallel typed arrays, titles and icons. The header shows the session user's first and last name
 * and profile picture. A menu row at position p reads index p − 1 of both arrays. getItemCount
 * adds one to the title count to account for the header.
 */
package app.adapter;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import com.belnotec.MainDrawerActivity;
import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import app.util.AppLogger;
import app.util.ImageLoader;
import app.util.UserSession;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The title and icon arrays are paired by index, so the icon array needs at least as many
     * entries as the title array.
     */
    private TypedArray menuTitles;
    private TypedArray menuIcons;
    private UserSession session;
    private MainDrawerActivity activity;

    public DrawerAdapter(MainDrawerActivity activity) {
        menuTitles = activity.getResources().obtainTypedArray(R.array.drawer_menu_item);
        menuIcons = activity.getResources().obtainTypedArray(R.array.drawer_menu_icons);
        this.activity = activity;
        // The shared UserSession instance supplies the header's name and picture URL.
        session = UserSession.getInstance(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 marks the header at position 0; every other position is type 1.
        if (isHeaderPosition(position))
            return 0;
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0L;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false);
            return new MenuViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_drawer_header, parent, false);
            return new HeaderViewHolder(view);
        }
        // This is unreachable from getItemViewType, which only returns 0 or 1.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class decides which binding runs: MenuViewHolder for menu rows, otherwise the
        // header.
        if (holder instanceof MenuViewHolder) {
            MenuViewHolder vh = (MenuViewHolder) holder;
            // The index is offset by one for the header, so position 3 reads title and icon index
            // 2.
            vh.titleView.setText(menuTitles.getString(position - 1));
            vh.iconView.setImageDrawable(menuIcons.getDrawable(position - 1));
        } else {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            // First and last name are joined with a space; a missing name prints as "null".
            vh.nameView.setText(session.getFirstName() + " " + session.getLastName());
            AppLogger.log("PROFILE_IMAGE", session.getProfilePicture());
            // Loads the profile picture at 200×200 with a cross-fade, using the ellipse drawable
            // while loading and on failure.
            ImageLoader.with(activity).load(session.getProfilePicture())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().override(200, 200).error(R.drawable.ellipse).placeholder(R.drawable.ellipse))
                    .into(vh.profileImageView);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: 5 titles give 6 rows.
        return menuTitles.length() + 1;
    }

    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImageView;
        MyFontTextView nameView;

        public HeaderViewHolder(View view) {
            super(view);
            profileImageView = (ImageView) view.findViewById(R.id.ivDrawerProfileImage);
            nameView = (MyFontTextView) view.findViewById(R.id.tvDrawerFirstName);
        }
    }

    protected class MenuViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView titleView;
        ImageView iconView;

        public MenuViewHolder(View view) {
            super(view);

            titleView = (MyFontTextView) view.findViewById(R.id.tvDrawerItemTitle);
            iconView = (ImageView) view.findViewById(R.id.ivDrawerItemIcon);
            view.findViewById(R.id.viewDivDrawer);
        }
    }
}
