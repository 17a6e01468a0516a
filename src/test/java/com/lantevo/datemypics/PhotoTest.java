package com.lantevo.datemypics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantevo.datemypics.server.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** Jobs 7 and 8: the camera page and the received photo with its map, reply and abuse report. */
public class PhotoTest extends AppTestBase {

    @Test
    public void photoSentAndPhotoReceived() throws Exception {
        MainScreenActivity main = login();
        AppServer.User me = server.users.get(0);
        AppServer.User sender = server.login("sender");
        byte[] waiting = jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        server.send(sender, waiting, "45.5", "9.25", me.id);

        takePhoto(main, 41.9, 12.5);
        Intent shown = nextStarted(main, GetPhotoActivity.class);
        AppServer.Photo mine = server.photos.get(1);
        assertSame(me, mine.from);
        assertSame(sender, mine.to);
        assertTrue(server.photos.get(0).delivered);
        assertArrayEquals(waiting, Files.readAllBytes(dmp("rec.jpg").toPath()));
        assertEquals(server.photos.get(0).filename, GlobalVars.getReceivedPicture());
        assertEquals(sender.id, GlobalVars.receivedUserid());
        assertEquals("45.5", GlobalVars.receivedLatitude());
        assertEquals("9.25", GlobalVars.receivedLongitude());
        assertEquals("1", GlobalVars.getTurn());
        assertEquals(41.9, GlobalVars.getLatitude(), 1e-9);

        // Shown turned by its EXIF orientation: 40x20 becomes 20x40.
        GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, shown).setup().get();
        ImageView view = (ImageView) photo.findViewById(R.id.getPhotoView);
        assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void photoSentWithNoneWaitingGoesToTheOtherUser() throws Exception {
        MainScreenActivity main = login();
        AppServer.User other = server.login("other");
        takePhoto(main, 41.9, 12.5);
        idleUntil(() -> "Photo sent!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        AppServer.Photo got = server.send(other, jpeg(10, 10, 0), "0", "0", "0");
        assertSame(server.users.get(0), got.from);
        assertEquals("41.9", got.latitude);
    }

    @Test
    public void receivedPhotoActions() throws Exception {
        MainScreenActivity main = login();
        final AppServer.User sender = server.login("sender");
        server.send(sender, jpeg(40, 20, 0), "45.5", "9.25", server.users.get(0).id);
        takePhoto(main, 41.9, 12.5);
        GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, nextStarted(main, GetPhotoActivity.class)).setup().get();

        photo.findViewById(R.id.map_getPhoto).performClick();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted(photo, MapActivity.class)).setup().get();
        TextView mapView = (TextView) map.getFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(mapView.getText().toString().contains("45.5, 9.25"));

        photo.findViewById(R.id.report_abuse_getPhoto).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final AppServer.Photo received = server.photos.get(0);
        idleUntil(() -> received.reports == 1);

        photo.findViewById(R.id.profile_getPhoto).performClick();
        nextStarted(photo, ProfileActivity.class);

        // Reply opens the main screen on the camera page, and the next photo goes to the sender.
        photo.findViewById(R.id.reply_btn_getPhoto).performClick();
        MainScreenActivity replying = Robolectric.buildActivity(MainScreenActivity.class, nextStarted(photo, MainScreenActivity.class)).setup().get();
        assertEquals(1, ((ViewPager) replying.findViewById(R.id.pager)).getCurrentItem());
        server.login("third");
        takePhoto(replying, 41.9, 12.5);
        idleUntil(() -> server.photos.size() == 3);
        assertSame(sender, server.photos.get(2).to);
        assertNull(GlobalVars.getReplyId());

        GlobalVars.setTurn("0");
        GetPhotoActivity showOnly = Robolectric.buildActivity(GetPhotoActivity.class).setup().get();
        assertFalse(showOnly.findViewById(R.id.reply_btn_getPhoto).isEnabled());
    }
}
