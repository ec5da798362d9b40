/*
 * Walks through the first start. A fresh AppHost launches sign-in, and its shown texts must offer
 * email sign-in. Then an account made on the stub backend signs in, and the main screen's texts
 * must include the Steps tile.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The start: BriratecMainActivity opens sign-in with no stored user, and the tiles after signing in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void startShowsSignInThenTiles() {
        AppHost host = new AppHost();
        Activity signIn = host.launch(RegistrationSignInActivity.class);
        assertTrue(host.show(signIn, "1-sign-in").contains("Sign in with email"));

        host.backend.createAccount("start@example.com", "secret12", "Ada", "Walker");
        // signIn returns the main activity that is reached after signing in with these
        // credentials.
        BriratecMainActivity main = host.signIn("start@example.com", "secret12");
        List<String> texts = host.show(main, "2-tiles");
        assertTrue(texts.contains("Steps"));
    }
}
