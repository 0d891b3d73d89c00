package com.garnelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

/** Shared by the tests: the backend stand-in, and waiting for replies that reach the paused main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static BackendServer server() {
        // The shared server is reset so every test starts with no accounts or sessions.
        BackendServer server = BackendServer.shared();
        server.reset();
        return server;
    }

    /** Binds position after position to one row, as a recycled row is bound; returns the row. */
    public static RecyclerView.ViewHolder bindInTurn(RecyclerView.Adapter adapter, int viewType, int... positions) {
        // The FrameLayout is only a parent for inflating the row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), viewType);
        // The same holder is rebound for each position, so state left by one bind shows up in the
        // next.
        for (int position : positions) adapter.onBindViewHolder(row, position);
        return row;
    }

    public static void waitUntil(BooleanSupplier condition) {
        // 10 s deadline. Each round runs main-looper tasks due within 50 ms of the paused clock,
        // then sleeps 20 ms so network threads can post their replies.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked because BooleanSupplier callers cannot declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }
}
