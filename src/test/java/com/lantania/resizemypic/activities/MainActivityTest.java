/*
 * Drives MainActivity under Robolectric against a content provider registered under the authority
 * "gallery", which answers every query with one row built from the URI: its first path segment as
 * the orientation, its last as the display name, and 2048 for any other column. Each test starts
 * from setUp, which registers that provider, gives CAT a size hint, makes the Pictures folder and
 * starts the activity. Helpers click views, pick pictures and collect toasts. SLOW lets a test
 * hold a thread other than the main one inside the query through two semaphores, so the order
 * between that thread and the main queue is fixed by the test.
 */
package com.lantania.resizemypic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantania.resizemypic.R;
import com.lantania.resizemypic.Utils;
import com.lantania.resizemypic.image.BitmapImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A 200x100 picture that the gallery says is turned by 90 degrees. */
    private static final Uri CAT = Uri.parse("content://gallery/90/cat.jpg");
    /** A 100x100 picture that a slow gallery names only when a test lets the asking worker go on. */
    private static final Uri SLOW = Uri.parse("content://gallery/0/slow.jpg");

    /** Stands in for the gallery: a row of orientation, name and size for content://gallery/ORIENTATION/NAME. */
    public static class Gallery extends ContentProvider {
        /**
         * Both start with no permits: a querying thread releases asked once it has reached the
         * blocking point, and the test releases given to let it go on. Being static, any unused
         * permit would carry into the next test.
         */
        static final Semaphore asked = new Semaphore(0), given = new Semaphore(0);
        /**
         * Volatile because the querying thread writes it and the test thread reads it in
         * awaitAsking.
         */
        static volatile Thread waiter;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection must not be null, since its length sizes the row; each answer holds
            // exactly one row.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.ImageColumns.ORIENTATION: row[i] = uri.getPathSegments().get(0); break;
                    case MediaStore.Images.ImageColumns.DISPLAY_NAME:
                        // Only a query for SLOW made off the main thread blocks, so the same query
                        // on the main thread answers at once and the main thread never waits here.
                        if (uri.equals(SLOW) && Looper.myLooper() != Looper.getMainLooper()) {
                            waiter = Thread.currentThread();
                            asked.release();
                            // Uninterruptible, so the thread stays here until go releases a
                            // permit, even if it is interrupted.
                            given.acquireUninterruptibly();
                        }
                        row[i] = uri.getLastPathSegment();
                        break;
                    // Any other column, the size among them, reads 2048, which the expected toasts
                    // show as "2.0 KB" (2048 / 1024 = 2.0).
                    default: row[i] = 2048;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Robolectric uses this hint as CAT's decoded size; turned by 90 degrees it becomes the
        // 100x200 the tests expect. SLOW gets no hint, and the tests expect it as 100x100.
        ShadowBitmapFactory.provideWidthAndHeightHints(CAT, 200, 100);
        // Resized copies are saved in this folder; resizeThatCannotSaveSaysSoAndKeepsThePick
        // deletes it to make saving fail.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work queued on the main looper, so toasts and dialogs that the click posts are
        // shown before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /** Waits for the next toast, which the app's worker threads post, and returns its text. */
    private String awaitToast() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, running the main queue each
        // time so a toast posted from another thread gets shown; the loop ends then even if no
        // toast came.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Clearing the count makes the next call wait for a new toast instead of returning this
        // one again.
        ShadowToast.reset();
        return toast;
    }

    /** The intent that the next started chooser offers. */
    private Intent chosen() {
        // Removes the intent from the started list, so each chooser is taken once; if nothing was
        // started, getAction throws a NullPointerException.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Picks the picture without running the main thread's queue. */
    private void pick(Uri uri) {
        activity.findViewById(R.id.ivOpen).performClick();
        // Answers the started chooser as if the user chose uri; peek leaves it in the list, so it
        // is then removed to keep later chosen() calls on newer intents.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(activity).getNextStartedActivity();
    }

    private String open(Uri uri) throws InterruptedException {
        // pick runs no main queue; awaitToast does, while it waits for the result toast.
        pick(uri);
        return awaitToast();
    }

    /** The worker that now waits for SLOW's name. */
    private Thread awaitAsking() throws InterruptedException {
        // Fails the test if no thread reaches SLOW's name query within five seconds; the permit is
        // taken, so each call waits for a new querying thread.
        assertTrue(Gallery.asked.tryAcquire(5, TimeUnit.SECONDS));
        return Gallery.waiter;
    }

    /** Gives the waiting worker SLOW's name and waits for it to end. */
    private void go(Thread worker) throws InterruptedException {
        Gallery.given.release();
        // join returns only once the released thread has ended.
        worker.join();
    }

    @Test
    public void startSizesTheBarFromTheScreenAndOffersTheMenu() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams open = (LinearLayout.LayoutParams) activity.findViewById(R.id.ivOpen).getLayoutParams();
        // The open button is scaled from the display height by 100/1280 with integer division: a
        // display 640 high gives 640 * 100 / 1280 = 50.
        assertEquals(display.getHeight() * 100 / 1280, open.width);
        assertEquals(display.getHeight() * 100 / 1280, open.height);
        // The left margin scales with the display width instead: 55 of every 720 pixels.
        assertEquals(display.getWidth() * 55 / 720, open.leftMargin);
        // The image area takes 955 of every 1280 pixels of display height.
        assertEquals(display.getHeight() * 955 / 1280, activity.findViewById(R.id.imageView).getLayoutParams().height);

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(text(R.string.open), menu.findItem(R.id.action_open).getTitle().toString());
        assertEquals(text(R.string.resize), menu.findItem(R.id.action_resize).getTitle().toString());
        assertEquals(text(R.string.share), menu.findItem(R.id.action_share).getTitle().toString());
    }

    @Test
    public void openStartsOneChooserUntilThePickReturns() throws Exception {
        // A tap on the still empty image area both toasts select_image and starts the picker
        // chooser.
        click(R.id.imageView);
        assertEquals(text(R.string.select_image), awaitToast());
        // Only peeked, so chosen() can still take it, and the reference is kept to answer it
        // later.
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        Intent pick = chosen();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // While the first pick is still out, a second open starts nothing.
        click(R.id.ivOpen);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A cancelled result shows no image and lets open start a chooser again.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        shadowOf(activity).clickMenuItem(R.id.action_open);
        assertEquals(Intent.ACTION_GET_CONTENT, chosen().getAction());
    }

    @Test
    public void pickedImageIsTurnedShownAndDescribed() throws Exception {
        // The 200x100 hint turned by the 90 in CAT's path gives 100x200; 2048 bytes read as 2.0
        // KB.
        assertEquals("Name: cat.jpg\nSize: 2.0 KB, Resolution: 100x200", open(CAT));
        ImageView imageView = activity.findViewById(R.id.imageView);
        assertEquals(100, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());

        // A file manager may answer with a file URI, which the gallery does not know.
        assertEquals(text(R.string.image_error), open(Uri.parse("file:///sdcard/dog.jpg")));
        // The failed pick toasts image_error and keeps the cat on screen, still 100 wide.
        assertEquals(100, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickingAgainNeverLeavesARecycledOrMissingBitmapToDraw() throws Exception {
        ImageView imageView = activity.findViewById(R.id.imageView);
        open(CAT);
        // Kept so the test can see when this first bitmap is freed.
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        pick(SLOW);
        Thread second = awaitAsking();
        // The second pick has let the cat go, but the screen still shows it.
        assertFalse(shown.isRecycled());
        // The second thread ends, but the main queue is not run, so its result is not yet shown.
        go(second);
        pick(SLOW);
        Thread third = awaitAsking();
        // The second picture is freed by the third pick before the main thread shows it.
        shadowOf(Looper.getMainLooper()).idle();
        go(third);
        assertEquals("Name: slow.jpg\nSize: 2.0 KB, Resolution: 100x100", awaitToast());
        // By the end the cat's bitmap is freed, where at the second pick it was not.
        assertTrue(shown.isRecycled());
    }

    @Test
    public void tapOnImageShowsInfoWithLongNameCut() throws Exception {
        Uri longName = Uri.parse("content://gallery/0/a_very_long_picture_name_from_camera.jpg");
        ShadowBitmapFactory.provideWidthAndHeightHints(longName, 200, 100);
        open(longName);
        click(R.id.imageView);
        // The 40-character name keeps its first 10 and last 10 characters around "...";
        // orientation 0 keeps 200x100.
        assertEquals("Name: a_very_lon...camera.jpg\nSize: 2.0 KB, Resolution: 200x100", awaitToast());
    }

    @Test
    public void resizeToListedSizeSavesShowsAndSharesTheCopy() throws Exception {
        open(CAT);
        click(R.id.ivResize);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Six sizes plus the custom entry last; for the 100x200 cat the first, 240x480, keeps its
        // 1:2 shape.
        assertEquals(7, items.length);
        assertEquals("240x480", items[0].toString());
        assertEquals(text(R.string.custom_res), items[6].toString());

        shadowOf(dialog).clickOnItem(0);
        String info = awaitToast();
        // The copy is saved in Pictures as the name, an underscore, WIDTHxHEIGHT and .jpg.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/cat_240x480.jpg");
        assertTrue(saved.exists());
        // A BitmapImage with no bitmap serves only to format the saved file's byte count into the
        // expected size text.
        String size = new BitmapImage.Builder(null).size(saved.length()).build().getSizeString();
        assertEquals("Name: cat_240x480.jpg\nSize: " + size + ", Resolution: 240x480", info);

        click(R.id.ivShare);
        // After the resize, share sends the saved copy instead of CAT.
        assertEquals(saved, new File(((Uri) chosen().getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
    }

    @Test
    public void resizeThatCannotSaveSaysSoAndKeepsThePick() throws Exception {
        // SLOW is loaded to the end first: its thread is released and its toast awaited.
        pick(SLOW);
        go(awaitAsking());
        awaitToast();
        // Nothing has been saved yet, so the folder is empty and can be deleted, which makes the
        // save fail.
        new File(Environment.getExternalStorageDirectory(), "Pictures").delete();
        click(R.id.ivResize);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The resize also queries SLOW's name off the main thread, so it waits here for release.
        go(awaitAsking());
        shadowOf(Looper.getMainLooper()).idle();
        // showedToast is used because the toast was shown by the idle above, not awaited.
        assertTrue(ShadowToast.showedToast(text(R.string.resize_error)));
        click(R.id.ivShare);
        // The failed resize leaves share on the picked URI.
        assertEquals(SLOW, chosen().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void customResizeNeedsBothSizes() throws Exception {
        open(CAT);
        shadowOf(activity).clickMenuItem(R.id.action_resize);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.width)).setText("50");
        custom.findViewById(R.id.okButton).performClick();
        // With only the width set, the dialog stays open and nothing is saved.
        assertTrue(custom.isShowing());
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        assertEquals(0, pictures.list().length);
        ((EditText) custom.findViewById(R.id.height)).setText("99999999999");
        custom.findViewById(R.id.okButton).performClick();
        assertTrue(custom.isShowing());

        ((EditText) custom.findViewById(R.id.height)).setText("60");
        custom.findViewById(R.id.okButton).performClick();
        assertFalse(custom.isShowing());
        // 50x60 is used as entered, not kept to the cat's 1:2 shape.
        assertTrue(awaitToast().endsWith("Resolution: 50x60"));
        assertTrue(new File(pictures, "cat_50x60.jpg").exists());
    }

    @Test
    public void shareSendsThePickedImage() throws Exception {
        open(CAT);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // With no resize, share sends the picked URI itself.
        assertEquals(CAT, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void resizeAndShareNeedAPicture() throws Exception {
        click(R.id.ivResize);
        assertEquals(text(R.string.select_image), awaitToast());
        click(R.id.ivShare);
        assertEquals(text(R.string.select_image), awaitToast());
        // Without a picture neither action starts an activity or opens a dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backFinishes() {
        click(R.id.ivBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uriLeftInUtilsIsLoadedAtStartAndClearedOnDestroy() throws Exception {
        // Set before the activity is built, since the tests expect it to be read at start.
        Utils.imageUri = CAT;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Name: cat.jpg\nSize: 2.0 KB, Resolution: 100x200", awaitToast());
        controller.destroy();
        // Destroying the activity clears it, so the next start does not load it again.
        assertNull(Utils.imageUri);
    }
}
