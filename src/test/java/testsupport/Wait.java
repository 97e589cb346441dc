package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.guide2.ChannelRepository;

/** Runs the main looper until a condition holds, so that Volley's answers from the stub server arrive. */
public final class Wait {

    private Wait() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The channel list, loaded; called first by each test that needs it. A request still in flight
     * when an earlier test ended is lost (Robolectric clears the main looper) and would leave the
     * repository loading for ever, so then the repository is made again.
     */
    public static ChannelRepository channels() {
        ChannelRepository old = ReflectionHelpers.getStaticField(ChannelRepository.class, "instance");
        if (old != null && old.getMapCanali() == null && (boolean) ReflectionHelpers.getField(old, "loading")) {
            ReflectionHelpers.setStaticField(ChannelRepository.class, "instance", null);
        }
        ChannelRepository channels = ChannelRepository.getInstance(RuntimeEnvironment.getApplication());
        if (channels.getMapCanali() == null) channels.load();
        until(() -> channels.getMapCanali() != null);
        return channels;
    }
}
