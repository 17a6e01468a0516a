/*
 * Drives the main screen's history page, and the screens it opens, against the AppServer. Tests
 * put users and photos straight into the server with login and send, then wait with idleUntil for
 * the adapters to show them. The three tests cover an empty history, then listing,
 * pull-to-refresh, deleting a contact and opening its messages, then message thumbnails, their DMP
 * cache and the full-screen photo.
 */
package com.lantevo.datemypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantevo.datemypics.server.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

/** Jobs 9 and 10: the history page, a contact's photos and the full-screen photo. */
public class HistoryTest extends AppTestBase {

    /** Moves the main screen to the history page. */
    ListView history(MainScreenActivity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The history list is looked up only after its page is made current.
        return (ListView) main.findViewById(R.id.listViewDemo);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * One down, move and up sequence at x 50 over 200 ms. From 10 to 30 is a 20-pixel pull and
     * from 10 to 400 is 390 pixels, the short and long distances the refresh test uses.
     */
    static void pull(ListView list, float from, float to) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, to, 0));
    }

    @Test
    public void noHistoryShowsImage() throws Exception {
        MainScreenActivity main = login();
        history(main);
        final View image = main.findViewById(R.id.noHistoryImage);
        // While the history request is still pending the image stays GONE; it turns VISIBLE only
        // when an empty answer arrives.
        assertEquals(View.GONE, image.getVisibility());
        idleUntil(() -> image.getVisibility() == View.VISIBLE);

        // A main screen closed before its history arrives takes the answer without a crash.
        Robolectric.buildActivity(MainScreenActivity.class).setup().pause().stop().destroy();
        // The sleep lets the destroyed screen's request finish; the idle then delivers its answer
        // on the main thread, where any exception would fail the test.
        Thread.sleep(500);
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void historyListsRefreshesDeletesAndOpensMessages() throws Exception {
        MainScreenActivity main = login();
        final AppServer.User me = server.users.get(0);
        AppServer.User bob = server.login("bob");
        AppServer.User carl = server.login("carl");
        bob.profile.put("name", "Bob");
        carl.profile.put("name", "Carl");
        // Bob only receives, while Carl both sends and receives, so the history holds two
        // contacts, expected in the order Bob then Carl.
        server.send(me, jpeg(10, 10, 0), "1", "2", bob.id);
        server.send(carl, jpeg(10, 10, 0), "1", "2", me.id);
        server.send(me, jpeg(10, 10, 0), "1", "2", carl.id);

        final ListView list = history(main);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View bobRow = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", text(bobRow, R.id.name));
        // Only the date's shape is checked: year, month and day, then hours and minutes, with no
        // seconds.
        assertTrue(text(bobRow, R.id.date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("Carl", text(list.getAdapter().getView(1, null, list), R.id.name));

        // Pulled down past the threshold, the list loads a contact that came since; a short pull does not.
        AppServer.User dan = server.login("dan");
        server.send(dan, jpeg(10, 10, 0), "1", "2", me.id);
        server.send(me, jpeg(10, 10, 0), "1", "2", dan.id);
        // The 20-pixel pull: after 300 ms and an idle the count must still be 2, although Dan is
        // already on the server.
        pull(list, 10, 30);
        Thread.sleep(300);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // The 390-pixel pull must add Dan as a third contact.
        pull(list, 10, 400);
        idleUntil(() -> list.getAdapter().getCount() == 3);

        // Deleting Bob removes his cached files only, not those of an id that starts alike.
        Files.write(dmp(bob.id + "_1.jpg").toPath(), new byte[] {1});
        Files.write(dmp(bob.id + "0_1.jpg").toPath(), new byte[] {1});
        bobRow = list.getAdapter().getView(0, null, list);
        // The long press opens a confirmation dialog, and its positive button runs the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, bobRow, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !dmp(bob.id + "_1.jpg").exists());
        assertTrue(dmp(bob.id + "0_1.jpg").exists());
        // After the delete, a refresh must leave two contacts, which puts Dan at index 1.
        pull(list, 10, 400);
        idleUntil(() -> list.getAdapter().getCount() == 2);

        View danRow = list.getAdapter().getView(1, null, list);
        assertEquals(dan.id, text(danRow, R.id.id_user));
        list.performItemClick(danRow, 1, 0);
        Intent messages = nextStarted(main, MessagesActivity.class);
        assertEquals(dan.id, messages.getCharSequenceExtra("id_user").toString());
        assertEquals("0", messages.getCharSequenceExtra("turn").toString());

        // Once the server holds no history, a refresh empties the list.
        server.photos.clear();
        pull(list, 10, 400);
        idleUntil(() -> list.getAdapter() == null || list.getAdapter().getCount() == 0);
    }

    @Test
    public void messagesShowCachedThumbnailsAndFullScreenPhoto() throws Exception {
        login();
        AppServer.User me = server.users.get(0);
        AppServer.User bob = server.login("bob");
        // Four messages alternate between me and Bob, with widths 30, 40 and 50 and then bytes
        // that are not an image; photo 0 also gets a one-byte cache file.
        server.send(me, jpeg(30, 30, 0), "1", "2", bob.id);
        server.send(bob, jpeg(40, 40, 0), "1", "2", me.id);
        server.send(me, jpeg(50, 50, 0), "1", "2", bob.id);
        server.send(bob, "no photo".getBytes(), "1", "2", me.id);
        server.photos.get(3).delivered = true;
        final String filename = server.photos.get(1).filename;
        Files.write(dmp(server.photos.get(0).filename + ".jpg").toPath(), new byte[] {1});

        // Both extras are CharSequence because MessagesActivity reads them with
        // getCharSequenceExtra; turn "0" is passed on to the full-screen photo.
        Intent intent = new Intent().putExtra("id_user", (CharSequence) bob.id).putExtra("turn", (CharSequence) "0");
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        final ListView list = (ListView) messages.findViewById(R.id.messages_list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // A photo from the server that does not decode, or a broken cached one, shows nothing;
        // neither is kept.
        list.getAdapter().getView(3, null, list);
        // Row 3 holds the bytes that are not an image and row 0 the one-byte cache file written
        // above.
        list.getAdapter().getView(0, null, list);
        final View row = list.getAdapter().getView(1, null, list);
        assertEquals(filename, text(row, R.id.filename_message));
        idleUntil(() -> ((ImageView) row.findViewById(R.id.Message)).getDrawable() != null);
        // A width of 40 matches the photo Bob sent, so row 1 was loaded from the server, and the
        // next check shows it was cached as DMP/<filename>.jpg.
        assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.Message)).getDrawable()).getBitmap().getWidth());
        assertTrue(dmp(filename + ".jpg").exists());
        assertFalse(dmp(server.photos.get(3).filename + ".jpg").exists());

        // The next time the thumbnail is read from DMP, not from the server.
        Files.write(dmp(filename + ".jpg").toPath(), jpeg(60, 60, 0));
        final View again = list.getAdapter().getView(1, null, list);
        idleUntil(() -> ((ImageView) again.findViewById(R.id.Message)).getDrawable() != null);
        assertEquals(60, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.Message)).getDrawable()).getBitmap().getWidth());

        ((ImageButton) again.findViewById(R.id.Message)).performClick();
        // The full-screen activity decodes the same 60-pixel cache file, so the shown width is 60.
        Intent full = nextStarted(messages, FullScreenPhotoActivity.class);
        FullScreenPhotoActivity photo = Robolectric.buildActivity(FullScreenPhotoActivity.class, full).setup().get();
        ImageView shown = (ImageView) photo.findViewById(R.id.full_screen_photo);
        assertEquals(60, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // Turn "0" from the Intent leaves the reply button disabled.
        assertFalse(photo.findViewById(R.id.reply_full_screen).isEnabled());
    }
}
