/*
 * Checks that an exception thrown on a plain thread starts CrashActivity with the stack trace in
 * its "trace" extra, and that the screen shows that trace. It also checks that, opened without the
 * extra, the screen says "no trace".
 */
package com.az.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * Builds CrashActivity from the intent and joins every text on its screen.
     */
    private static String shown(Intent i) {
        CrashActivity c = Robolectric.buildActivity(CrashActivity.class, i).setup().get();
        return String.join("\n", MainScreenTest.texts(c.getWindow().getDecorView()));
    }

    @Test
    public void uncaughtExceptionOpensCrashScreenWithTrace() throws Exception {
        // The thread dies with an uncaught exception; after join, the next activity the
        // application started must be CrashActivity.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        t.join();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("trace"), i.getStringExtra("trace").contains("java.lang.IllegalStateException: boom"));
        assertTrue(shown(i).contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void crashScreenWithoutTraceSaysSo() {
        assertTrue(shown(new Intent(RuntimeEnvironment.getApplication(), CrashActivity.class)).contains("no trace"));
    }
}
