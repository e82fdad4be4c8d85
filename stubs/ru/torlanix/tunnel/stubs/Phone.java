/*
 * Stand-in for the phone around the app under Robolectric, used by the start and the tests: it
 * gives the active network internet, installs launchable apps, runs the main thread while the app's
 * worker thread works, and finds views and dialogs on the screen.
 */
package ru.torlanix.tunnel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Phone {
    private Phone() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the active network validated internet over the given transport, and returns it. */
    public static Network network(final int transport) {
        return network(context().getSystemService(ConnectivityManager.class).getActiveNetwork(), transport);
    }

    /** Gives the network validated internet over the given transport, and returns it. */
    public static Network network(final Network network, final int transport) {
        final ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        return network;
    }

    public static void install(final String packageName, final String label) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        final ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        final ActivityInfo activity = shadowOf(context().getPackageManager()).addActivityIfNotPresent(launcher);
        activity.nonLocalizedLabel = label;
        final IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Runs the main thread in 300 ms steps, letting the app's worker run too, until done. */
    public static void waitFor(final BooleanSupplier done, final int seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("not reached in " + seconds + " s");
    }

    public static List<View> views(final View root, final Predicate<View> match) {
        final List<View> found = new ArrayList<>();
        if (match.test(root)) found.add(root);
        if (root instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(views(group.getChildAt(index), match));
        return found;
    }

    /** The shown view with exactly this text, in the window or the newest dialog. */
    public static TextView text(final View root, final String text) {
        final List<View> found = views(root, view -> view instanceof TextView label && label.getText().toString().equals(text)
                && view.isShown());
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
