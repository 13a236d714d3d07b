package com.quamerix.maintenance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs the main looper until a condition holds, as the app's callbacks arrive on it; its clock
 * moves 10 ms a round, so posted delays pass too.
 */
public class Await {

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A Retrofit callback whose response a test waits for. */
    public static class Reply<T> implements Callback<T> {
        public Response<T> response;
        public Throwable failure;

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            this.response = response;
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            failure = t;
        }

        public Response<T> get() {
            until(() -> response != null || failure != null);
            if (failure != null) throw new AssertionError(failure);
            return response;
        }
    }
}
