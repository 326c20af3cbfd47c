/*
 * Checks that the terms link on the sign-in screen starts TermsActivity and that its WebView loads
 * /terms from the server run by ServerRule. The test then fetches that URL itself to confirm the
 * server answers 200 with an HTML page holding the terms heading.
 */
package com.belnotec;

import static com.belnotec.SignInActivityTest.awaitNextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void termsLinkOpensThePageOnTheConfiguredHost() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.tvTerms).performClick();
        assertEquals(TermsActivity.class.getName(), awaitNextScreen(signIn));

        // Robolectric only records the started intent, so the terms screen is built here from an
        // equivalent intent.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, new Intent(signIn, TermsActivity.class)).setup().get();
        WebView page = terms.findViewById(R.id.webViewTerms);
        assertEquals(server.server.baseUrl() + "/terms", shadowOf(page).getLastLoadedUrl());
        // The WebView shadow only records the URL, so the page is fetched directly to check its
        // content.
        HttpURLConnection served = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        assertEquals(200, served.getResponseCode());
        assertTrue(served.getContentType().startsWith("text/html"));
        assertTrue(new String(served.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Terms and Conditions</h1>"));
    }
}
