package com.alrelia.todaychina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alrelia.todaychina.activity.WelcomeActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/** Test helpers: the app started as the launcher does, and waiting while workers and the server answer. */
final class Jobs {
    private Jobs() {
    }

    static NewMainActivity startApp() throws Exception {
        StandInServer.start();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        return Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStarted(final Activity from) throws Exception {
        return await(() -> shadowOf(from).getNextStartedActivity());
    }
}
