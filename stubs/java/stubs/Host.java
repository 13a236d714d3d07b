package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for Android's activity manager (the host program, not rebuilt here): keeps the app's
 * back stack under Robolectric. An activity the app starts is created and resumed over the one
 * that started it, a finished one is destroyed and the one below resumes. FLAG_ACTIVITY_CLEAR_TOP
 * ends the activities above one already on the stack and that one too (all are standard-launch and
 * no intent here is FLAG_ACTIVITY_SINGLE_TOP); FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK ends them all.
 * The new one is created on top. A service the app starts is created and started.
 * Intents for other apps (browser, e-mail) are kept in {@link #external}. The main looper's clock
 * moves 10 ms a round.
 */
public class Host {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();

    public Activity start(Class<? extends Activity> activity) {
        return start(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    public Activity start(Intent intent) {
        launch(intent);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for half a second, the least time a person takes between two taps. */
    public void settle() {
        for (int round = 0; round < 50; round++) step();
    }

    /** Runs the app at least one round, then until the condition holds; fails after 15 s. */
    public void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + screen());
            step();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!done.getAsBoolean());
    }

    /** One round: the looper, then one start or finish. True when something moved. */
    boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            launch(next);
            return true;
        }
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            try {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) controller.pause();
            controller.stop().destroy();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().start().resume();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent) {
        if (intent.getComponent() == null) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            external.add(intent);
            return;
        }
        int flags = intent.getFlags();
        int keep = stack.size();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            keep = 0;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() != cls) continue;
                keep = i;
                break;
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        while (stack.size() > keep) stack.remove(stack.size() - 1).destroy();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** The texts of the top activity's visible views, and of a dialog over it. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top == null) return "(no activity)";
        sb.append("[").append(top.getClass().getSimpleName()).append("]\n");
        texts(top.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        }
    }
}
