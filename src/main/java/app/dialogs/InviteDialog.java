/*
 * A bottom-anchored, full-width dialog whose share button sends a referral link as plain text
 * through the system share chooser and then closes the dialog. The link is built from the
 * session's referral code. Back presses and taps outside the dialog close it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnotec.R;

import app.util.UserSession;

public class InviteDialog extends Dialog {

    private Context context;
    private UserSession session;

    ImageView shareButton;

    public InviteDialog(Context baseContext) {
        super(baseContext, R.style.full_screen_dialog_transperant);

        context = baseContext;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_invites);

        session = UserSession.getInstance(baseContext);

        // Get controls from xml file
        shareButton = (ImageView) findViewById(R.id.ivShare);

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                shareReferralLink();

                dismiss();
            }
        });

        // Set dialog properties
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The dialog sits at the bottom edge, and its width is set to MATCH_PARENT.
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Share referral link with the user chooses
     */
    private void shareReferralLink() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The text starts with a space, and the referral code is appended as it is, without URL
        // encoding.
        String shareBody = " https://app.example/user?Id=" + session.getReferralCode();

        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        // The chooser's title comes from a string resource, and the chooser is started from the
        // dialog's context.
        context.startActivity(Intent.createChooser(
                sharingIntent, context.getResources().getString(R.string.text_referral_share_with_)));
    }
}
