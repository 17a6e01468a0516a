package com.lantevo.datemypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.Session;
import com.lantevo.datemypics.server.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 5, 6 and the profile part of 8: the settings page, logout and another user's profile. */
public class SettingsTest extends AppTestBase {

    static int backgroundColor(Activity activity, int id) {
        return ((BitmapDrawable) activity.findViewById(id).getBackground()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void settingsAreKeptAndConfirmedWithPhoto() throws Exception {
        MainScreenActivity main = login();
        SharedPreferences userdata = main.getSharedPreferences("userdata", 0);
        main.findViewById(R.id.i_am_female).performClick();
        main.findViewById(R.id.i_want_to_see_male).performClick();
        main.findViewById(R.id.i_want_to_see_female).performClick();
        main.findViewById(R.id.i_want_to_be_seen_female).performClick();
        main.findViewById(R.id.only_faces_check).performClick();
        main.findViewById(R.id.no_filters_check).performClick();
        main.findViewById(R.id.no_filters_check).performClick();
        assertEquals("1", userdata.getString("iam", null));
        assertEquals("0", userdata.getString("iwts", null));
        assertEquals("1", userdata.getString("iwtbs", null));
        assertEquals("1", userdata.getString("faces", null));
        assertEquals("0", userdata.getString("no_filter", null));
        assertEquals(0xFFF48FB1, backgroundColor(main, R.id.i_am_female));
        assertEquals(0xFFE0E0E0, backgroundColor(main, R.id.i_am_male));
        ((TextView) main.findViewById(R.id.name_text_settings)).setText("Ann");
        ((TextView) main.findViewById(R.id.description_text_settings)).setText("Likes maps");

        // The picker hands back a media URI whose file, by the media store, the crop then reads.
        File picked = dmp("picked.jpg");
        Files.write(picked.toPath(), jpeg(300, 300, 0));
        main.findViewById(R.id.image_profile_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("file://" + picked.getPath(), crop.intent.getDataString());
        byte[] croppedJpeg = jpeg(240, 240, 0);
        Bitmap cropped = BitmapFactory.decodeByteArray(croppedJpeg, 0, croppedJpeg.length);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertNotNull(userdata.getString("imageProfile", null));

        // A new settings page shows the kept values again, the photo rounded.
        MainScreenActivity again = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.only_faces_check)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.no_filters_check)).isChecked());
        assertEquals(0xFFF48FB1, backgroundColor(again, R.id.i_want_to_be_seen_female));
        Bitmap shown = ((BitmapDrawable) again.findViewById(R.id.image_profile_btn).getBackground()).getBitmap();
        assertEquals(0, shown.getPixel(0, 0) >>> 24);

        main.findViewById(R.id.confirm_settings_btn).performClick();
        final AppServer.User user = server.users.get(0);
        idleUntil(() -> user.photoProfile != null);
        assertEquals("1", user.profile.get("iam"));
        assertEquals("0", user.profile.get("iwts"));
        assertEquals("1", user.profile.get("iwtbs"));
        assertEquals("1", user.profile.get("faces"));
        assertEquals("0", user.profile.get("no_filter"));
        assertEquals("Ann", user.profile.get("name"));
        assertEquals("Likes maps", user.profile.get("description"));
        assertEquals(240, BitmapFactory.decodeByteArray(user.photoProfile, 0, user.photoProfile.length).getWidth());
        idleUntil(() -> ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 1);
    }

    @Test
    public void logoutEndsSessionAndClearsEverything() throws Exception {
        MainScreenActivity main = login();
        main.findViewById(R.id.i_am_female).performClick();
        Files.write(dmp("2_1.jpg").toPath(), new byte[] {1});

        main.findViewById(R.id.logout_settings_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(main, LoginActivity.class);
        assertTrue(server.sessions.isEmpty());
        assertTrue(main.getSharedPreferences("userdata", 0).getAll().isEmpty());
        assertEquals(0, dmp("2_1.jpg").getParentFile().listFiles().length);
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void failedSaveAndLogoutAreReported() throws Exception {
        MainScreenActivity main = login();
        server.sessions.clear();

        main.findViewById(R.id.confirm_settings_btn).performClick();
        final Dialog saving = ShadowDialog.getLatestDialog();
        idleUntil(() -> !saving.isShowing());
        assertEquals("Network Error! Please try again!", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        main.findViewById(R.id.logout_settings_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog loggingOut = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loggingOut.isShowing());
        assertEquals("Network Error! Please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.getSharedPreferences("userdata", 0).getAll().isEmpty());
    }

    @Test
    public void profileShowsWhatTheSenderSaved() throws Exception {
        login();
        AppServer.User sender = server.login("sender");
        sender.profile.put("name", "Bob");
        sender.profile.put("description", "Takes photos");
        sender.photoProfile = jpeg(100, 100, 0);
        GlobalVars.setReceivedUserid(sender.id);

        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idleUntil(() -> ((TextView) profile.findViewById(R.id.name_profile)).getText().toString().equals("Bob"));
        assertEquals("Takes photos", ((TextView) profile.findViewById(R.id.description_profile)).getText().toString());
        Bitmap photo = ((BitmapDrawable) ((android.widget.ImageView) profile.findViewById(R.id.photo_profile)).getDrawable()).getBitmap();
        assertEquals(100, photo.getWidth());
        assertEquals(0, photo.getPixel(0, 0) >>> 24);
        assertEquals(0xFF, photo.getPixel(50, 50) >>> 24);
    }
}
