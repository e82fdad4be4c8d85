/*
 * Exercises the profile dialog of MainActivity under native graphics, so Bitmap encoding and
 * decoding produce real pixels for the size and color checks. Signing in against StubServers must
 * show the member name. A session stored as "expired-session" in the "member" preferences must
 * bring back the sign-in form. A picked photo, delivered to a recreated activity, must be cropped
 * into a 512-pixel-wide avatar.png in the files folder. A file that is not an image must produce
 * an error dialog. The shared card must be readable through the content resolver as a
 * 1080-pixel-wide image.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberScreenTest {
    /**
     * setup runs the activity through create, start and resume before it is returned.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens "Профиль" and returns its window. */
    private static View profile(final MainActivity activity) {
        // Relies on Phone.dialog returning the profile dialog that this click just opened.
        Phone.text(Tunnels.screen(activity), "Профиль").performClick();
        return Phone.dialog().getWindow().getDecorView();
    }

    @Test public void signInShowsTheNameAndAnExpiredSessionAsksAgain() throws Exception {
        StubServers.start();
        final MainActivity activity = launch();
        final View screen = profile(activity);
        // The first EditText takes the login and the second the password, so the profile layout
        // must keep that order.
        final List<View> fields = Phone.views(screen, view -> view instanceof EditText);
        ((EditText) fields.get(0)).setText("demo");
        ((EditText) fields.get(1)).setText("demo-password");
        Phone.text(screen, "Войти").performClick();
        Phone.waitFor(() -> Phone.text(screen, "Вы вошли как Демо Участник") != null, 20);

        // The dialog is closed and the looper drained, so the next profile dialog is built from
        // scratch.
        Phone.dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // commit writes the preference at once, so the next profile dialog already sees the
        // expired session.
        activity.getSharedPreferences("member", 0).edit().putString("session", "expired-session").commit();
        final View again = profile(activity);
        Phone.waitFor(() -> Phone.text(again, "Войди в профиль снова.") != null, 20);
        // The sign-in button must be present again next to the message.
        assertNotNull(Phone.text(again, "Войти"));
    }

    /** The pick returns to a recreated activity, as it does when the system reclaimed it meanwhile. */
    @Test public void pickedPhotoIsCroppedIntoTheAvatar() throws Exception {
        // The controller is kept so that the activity can be recreated while the pick is pending.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.text(profile(controller.get()), "Выбрать фото").performClick();
        // The first instance starts the pick, but the result reaches the recreated instance, so
        // the crop has to work from state that survives recreation.
        final Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        final MainActivity activity = controller.recreate().get();
        final File photo = new File(activity.getCacheDir(), "photo.png");
        final Bitmap image = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        // The whole 800×400 image is red, so the centre pixel of the avatar is red wherever the
        // crop lands.
        image.eraseColor(Color.RED);
        try (OutputStream output = new FileOutputStream(photo)) { image.compress(Bitmap.CompressFormat.PNG, 100, output); }
        // Request code 9 is handed over directly, so the activity must treat it as the photo pick.
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop dialog must open at a scale of 100% before it is confirmed.
        Phone.waitFor(() -> Phone.text(Phone.dialog().getWindow().getDecorView(), "Масштаб 100%") != null, 20);
        ((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final Bitmap avatar = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "avatar.png").getPath());
        assertEquals(512, avatar.getWidth());
        // (256, 256) is the centre of the 512-pixel-wide avatar.
        assertEquals(Color.RED, avatar.getPixel(256, 256));
    }

    @Test public void unreadablePhotoShowsAMessage() throws Exception {
        final MainActivity activity = launch();
        Phone.text(profile(activity), "Выбрать фото").performClick();
        final File text = new File(activity.getCacheDir(), "not-a-photo.png");
        try (OutputStream output = new FileOutputStream(text)) { output.write("text".getBytes()); }
        // receiveResult answers the recorded start, so the request code comes from the activity
        // itself rather than from the test.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(text)));
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        // startsWith allows further text after the fixed opening of the error message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Не удалось открыть фото"));
    }

    @Test public void sharedCardReadsBackThroughThePublicProvider() throws Exception {
        final MainActivity activity = launch();
        Phone.text(profile(activity), "Поделиться").performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser that wraps the actual SEND intent.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant lets the receiving app open the card's URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The card is opened through the content resolver, so the provider must serve the image.
        try (InputStream input = activity.getContentResolver().openInputStream(card)) {
            final Bitmap bitmap = BitmapFactory.decodeStream(input);
            assertEquals(1080, bitmap.getWidth());
        }
    }
}
