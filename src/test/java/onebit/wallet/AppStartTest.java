package onebit.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void welcomeOpensMain() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView b = find(w.getWindow().getDecorView(), "Get started");
        assertNotNull(b);
        b.performClick();
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(w.isFinishing());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(find(m.getWindow().getDecorView(), "Scan Passport"));
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView t && text.equals(t.getText().toString())) return t;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            TextView f = find(g.getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
