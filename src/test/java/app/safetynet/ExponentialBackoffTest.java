package app.safetynet;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExponentialBackoffTest {

    private final List<Boolean> calls = new ArrayList<>();
    private final ExponentialBackoff.BackoffListener listener = calls::add;

    @Test
    public void delaysDoubleAndTheThirdFailureStopsRetries() {
        ExponentialBackoff backoff = new ExponentialBackoff(listener);
        backoff.scheduleNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        backoff.scheduleNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        backoff.scheduleNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of(true, true, false), calls);

        backoff.reset();
        backoff.scheduleNext();
        backoff.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, calls.size());
    }
}
