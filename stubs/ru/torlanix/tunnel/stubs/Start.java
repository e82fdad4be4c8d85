/*
 * The start: stands in for the phone's launcher under Robolectric, the app's host here. It starts
 * the stand-in servers, gives the phone a Wi-Fi network, resolves the manifest's launcher intent
 * (or, with -Dstart.link=LINK, a VIEW intent for an invite link) to its activity and launches it,
 * prints the texts of the screen and of any dialog shown, and writes the screen to
 * target/screen.png. It is run on purpose by the README's start command, never by the tests.
 */
package ru.torlanix.tunnel.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void launch() throws Exception {
        StubServers.start();
        Phone.network(NetworkCapabilities.TRANSPORT_WIFI);
        final String link = System.getProperty("start.link", "");
        final Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.context().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        final ResolveInfo target = Phone.context().getPackageManager().resolveActivity(intent, 0);
        if (target == null) throw new IllegalStateException("No activity for " + intent);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        @SuppressWarnings("unchecked")
        final Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(target.activityInfo.name), intent).setup().get();
        final View screen = activity.getWindow().getDecorView();
        Phone.waitFor(() -> Phone.text(screen, "Подождите…") == null, 30);
        System.out.println("== " + target.activityInfo.name);
        print(screen);
        for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("== screen written to target/screen.png");
    }

    private static void print(final View root) {
        for (final View view : Phone.views(root, view -> view instanceof TextView && view.isShown()))
            if (((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
    }
}
