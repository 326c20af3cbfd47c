package com.belnotec;

import android.view.View;

/*
 * Placeholders for screens of the first commit that BaseActivity starts but that are not in the
 * build yet (see README). Each goes away when its own file joins the build.
 */
class PendingScreen extends BaseActivity {
    @Override
    public void onNavigationClick() {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onLocationStateChanged(boolean enabled) {
    }

    @Override
    public void onConnectivityChanged(boolean online) {
    }
}

class MainDrawerActivity extends PendingScreen {
}

class ReferralEnterActivity extends PendingScreen {
}

class SignInActivity extends PendingScreen {
}

class RegisterActivity extends PendingScreen {
}

class PaymentActivity extends PendingScreen {
}
