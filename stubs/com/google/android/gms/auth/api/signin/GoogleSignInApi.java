/* Stand-in for play-services-auth's GoogleSignInApi (com.google.android.gms.auth.api.signin). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {

    /** An intent for startActivityForResult; pass its result to getSignInResultFromIntent. */
    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
