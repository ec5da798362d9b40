package com.briratec.app.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void noStoredUserOpensSignIn() {
        AppHost host = new AppHost();
        Activity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        host.pump();
        Intent signInIntent = null;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(RegistrationSignInActivity.class.getName())) {
                signInIntent = next;
            }
        }
        assertNotNull(signInIntent);
        assertTrue(main.isFinishing());
        Activity signIn = Robolectric.buildActivity(RegistrationSignInActivity.class, signInIntent).setup().get();
        host.pump();
        List<String> texts = host.show(signIn, "sign-in");
        System.out.println(texts);
    }
}
