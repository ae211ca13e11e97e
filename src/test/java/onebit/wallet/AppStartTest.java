/*
 * Walks the first launch under Robolectric. The package's launcher intent opens WelcomeActivity,
 * tapping Get started starts MainActivity and finishes the welcome screen, and the main screen
 * then shows Scan Passport.
 */
package onebit.wallet;

import static onebit.wallet.Harness.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void welcomeOpensMain() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("onebit.wallet");
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        text(w, "Get started").performClick();
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(w.isFinishing());
        // Builds MainActivity from the intent the welcome screen actually started, so whatever
        // that intent carries reaches the new screen.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(text(m, "Scan Passport").isShown());
    }
}
