/*
 * Checks photo points end to end on a started game. The setup registers a camera app for the
 * capture intent, adds a back camera for the QR scanner, joins, sends fixes and opens the photo
 * points list. Tests tap or long-press rows, answer the capture request with a generated JPEG
 * through shoot, and then check each point's State, its files on disk, the upload queue and, after
 * sendNow, the server's verdict. The tests cover distance refusal, two-shot points, points that
 * add a copy per shot, manual and scanned codes, quests, and the gallery. A scanner surface made
 * by the test feeds the QR path, with a frame written straight into the camera's preview buffer.
 */
package eu.fenririo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import eu.fenririo.blackbox.barcode.BarcodeZebraDialog;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;


/** Jobs 11 and 12: photo points (camera, QR codes, quests, codes) and the photo gallery. */
public class PhotoTest extends PhoneTest {
    @Before
    public void setUp() throws Exception {
        // The camera permission is added on top of location so that both the capture intent and
        // the QR scanner may run.
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA);
        // the phone's camera app, and its camera for the QR scanner
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Without a resolvable activity for ACTION_IMAGE_CAPTURE, tapping a point would start no
        // capture request for shoot to answer.
        shadowOf(phone.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is a back-facing camera, which is the camera the scanner opens when a code
        // point is tapped.
        ShadowCamera.addCameraInfo(0, back);
        assertTrue(phone.join("PLAYER1"));
        at(56.9755, 24.1750);
        // Two fixes, the second one at 56.9750, 24.1750, start the game and leave the phone near
        // the stage's points.
        at(56.9750, 24.1750);
        // The distance checks on tap need a GPS state other than no-GPS, so the test waits for it.
        assertTrue(phone.waitFor(() -> AppData.get().GpsState != AppData.GpsStateEnum.gseNoGPS, 5000));
        phone.menu(R.string.photo_points);
    }

    void at(double lat, double lon) {
        assertTrue(phone.fix(lat, lon, 0, 5));
    }

    void longPress(String title) {
        ExpandableListView list = phone.activity.findViewById(R.id.pointList);
        View row = row(title);
        // Calls the list's long-click listener directly, with the row's adapter position, which is
        // the path that asks for a manual code.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        phone.idle();
    }

    /** The camera app writes a photo of that size to EXTRA_OUTPUT and returns RESULT_OK. */
    void shoot(int width, int height) throws Exception {
        // Takes the most recent capture request the app started. It must be an image capture that
        // carries the output URI.
        ShadowActivity.IntentForResult request = shadowOf(phone.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(90, 140, 60));
        // The JPEG is written to the URI the app asked for before the result is delivered, because
        // the app reads that file when the result arrives.
        try (OutputStream os = phone.activity.getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // Returns RESULT_OK with no data, so the app relies only on the file at EXTRA_OUTPUT.
        shadowOf(phone.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        phone.idle();
    }

    @Test
    public void aPhotoAtAPointIsQueuedThumbnailedAndAcceptedByTheServer() throws Exception {
        tap("Fountain");
        shoot(2400, 1800);
        DataClasses.IDOZLocation fountain = point("Fountain");
        // Right after a shot the point is at state 1 and a single entry is in the upload queue.
        assertEquals(1, fountain.State);
        assertEquals(1, AppData.get().photoQueue.size());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fountain.photoPath, bounds);
        // A 2400 by 1800 shot is stored scaled down to 2000 pixels wide. Only the bounds are
        // decoded to read this.
        assertEquals(2000, bounds.outWidth);
        // The thumbnail sits next to the photo under the same name with .jpg replaced by .th.jpg.
        assertTrue(new File(fountain.photoPath.replace(".jpg", ".th.jpg")).exists());
        phone.sendNow();
        // The point moves from 1 to 4 only once the queue is sent and the server answers, so the
        // test waits up to 20 seconds.
        assertTrue(phone.waitFor(() -> fountain.State == 4, 20000));
        assertEquals(10, fountain.value);
        // Reads the photo field of the first verdict the server recorded for this session.
        assertTrue(phone.server.session(AppData.get().session).verdicts.get(0).getInt("photo") > 1000);
    }

    @Test
    public void tooFarFromThePointIsToldAndNothingIsTaken() {
        // This fix is far from every point, so the tap is refused before any capture starts.
        at(56.9850, 24.1900);
        tap("Fountain");
        assertEquals("You are too far from this point", phone.toast());
        assertNull(shadowOf(phone.activity).getNextStartedActivityForResult());
        assertTrue(AppData.get().photoQueue.isEmpty());
    }

    @Test
    public void doubleTakeCombinesTwoShotsAndAMultiplePointAddsACopyPerShot() throws Exception {
        tap("Two sides");
        shoot(1000, 800);
        DataClasses.IDOZLocation sides = point("Two sides");
        // The first shot of a two-shot point neither marks it nor queues anything.
        assertEquals(0, sides.State);
        assertTrue(AppData.get().photoQueue.isEmpty());
        tap("Two sides");
        shoot(1000, 800);
        assertEquals(1, sides.State);
        assertEquals(sides, AppData.get().photoQueue.get(0).point);
        // The second shot marks the point and queues it. The stored image is 2000 wide, the width
        // of the two 1000-pixel shots together.
        assertEquals(2000, BitmapFactory.decodeFile(sides.photoPath).getWidth());
        // the thumbnail keeps the joined image's shape
        Bitmap thumb = BitmapFactory.decodeFile(sides.photoPath.replace(".jpg", ".th.jpg"));
        assertEquals(128, thumb.getWidth());
        // 128 is the thumbnail width. A 2000-pixel-wide image 800 high scales to 128 by 51.2,
        // which gives 51.
        assertEquals(51, thumb.getHeight());

        tap("Any tree");
        shoot(1000, 800);
        tap("Any tree");
        shoot(1000, 800);
        assertEquals(8, stage().Points.size());
        // Shots on a multiple point leave the original at state 0 and mark a new copy per shot
        // instead.
        assertEquals(0, point("Any tree").State);
        assertEquals(1, stage().Points.get(6).State);
        // The stage starts with six points, so the two copies land at indexes 6 and 7, making
        // eight points in all.
        assertEquals(1, stage().Points.get(7).State);
        // The queue holds three items: Two sides plus the two copies.
        assertEquals(3, AppData.get().photoQueue.size());

        // a multiple point that needs two shots takes the second on the copy that holds the first
        point("Any tree").DoubleTake = true;
        tap("Any tree");
        shoot(1000, 800);
        at(56.9750, 24.1750);
        // The second shot is taken on copy 8, which the first shot of this pair created.
        tap(stage().Points.get(8));
        shoot(1000, 800);
        assertEquals(9, stage().Points.size());
        assertEquals(1, stage().Points.get(8).State);
        // Both shots went into one copy, so the stage grows by one to nine points and the queue by
        // one to four.
        assertEquals(4, AppData.get().photoQueue.size());
    }

    @Test
    public void aJoinedImageThatCannotBeWrittenLeavesThePointAtItsFirstShot() throws Exception {
        tap("Two sides");
        shoot(1000, 800);
        DataClasses.IDOZLocation sides = point("Two sides");
        String first = sides.photoPath;
        // the third file, which would hold both shots, can't be written
        assertTrue(new File(new File(first).getParent(), "26.3.jpg").mkdir());
        tap("Two sides");
        shoot(1000, 800);
        assertEquals(0, sides.State);
        // After the failure the point keeps its first shot's path and state 0, and nothing is
        // queued.
        assertEquals(first, sides.photoPath);
        assertTrue(AppData.get().photoQueue.isEmpty());
    }

    @Test
    public void aWrongManualCodeIsRefusedAndAScannedQrCodeMarksThePoint() throws Exception {
        // Moves near the Gate point so that the long press and the tap are in reach.
        at(56.9750, 24.1770);
        longPress("Gate");
        // The manual code is refused locally with a toast, and the state stays at 0.
        phone.answer("AAA");
        assertEquals("Wrong code", phone.toast());
        assertEquals(0, point("Gate").State);

        tap("Gate");
        // Tapping a code point opens the scanner dialog, which is reached through its static
        // instance.
        BarcodeZebraDialog scanner = BarcodeZebraDialog.instance;
        // the device makes the preview surface, and the camera delivers a frame with the code
        SurfaceHolder holder = new PreviewSurface();
        // Calling surfaceCreated by hand with the test's holder makes the scanner open and start
        // its camera.
        scanner.surfaceCreated(holder);
        Field f = BarcodeZebraDialog.class.getDeclaredField("camera");
        f.setAccessible(true);
        // The scanner's camera is private, so it is read by reflection to reach its shadow.
        Camera camera = (Camera) f.get(scanner);
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // The QR matrix is made at the scanner's own width and height so that it covers the frame
        // one module per pixel.
        BitMatrix qr = new QRCodeWriter().encode("BBB", BarcodeFormat.QR_CODE, scanner.width, scanner.height);
        for (int y = 0; y < scanner.height; y++)
            for (int x = 0; x < scanner.width; x++) frame[y * scanner.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        // The decoded code marks the point at state 4, and it is queued once.
        assertTrue(phone.waitFor(() -> point("Gate").State == 4, 10000));
        assertEquals(1, AppData.get().photoQueue.size());
    }

    @Test
    public void aQuestIsAnsweredAndAnFbPointIsQueuedAtOnceAndOpensTheGamesPage() {
        at(56.9760, 24.1750);
        tap("Riddle");
        assertTrue(phone.text().contains("Capital of Latvia?"));
        // A right answer marks the Riddle at state 4 at once, before anything is sent, and adds a
        // message to the game.
        phone.answer("Riga");
        assertEquals(4, point("Riddle").State);
        assertEquals("Well answered", AppData.get().currentGame.messages.lastElement().message);

        at(56.9760, 24.1770);
        tap("Like us");
        // Tapping the Like us point marks it at state 1 and queues it straight away without a
        // photo. The queue then holds two items: the Riddle and this point.
        assertEquals(1, point("Like us").State);
        assertEquals(2, AppData.get().photoQueue.size());
        // The same tap opens a page with ACTION_VIEW, and its address is checked against the
        // expected one.
        Intent page = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.gamehost.example/rally"), page.getData());
    }

    @Test
    public void eachAnswerToAMultipleQuestGoesOnItsOwnCopy() {
        at(56.9760, 24.1750);
        // Setting multiple on the Riddle makes each answer go on a new copy of the point.
        point("Riddle").multiple = true;
        tap("Riddle");
        phone.answer("Riga");
        tap("Riddle");
        phone.answer("riga");
        assertEquals(8, stage().Points.size());
        assertEquals(4, stage().Points.get(7).State);
        // From six points, the two answers make two copies. The last copy, at index 7, keeps the
        // lowercase answer and still reaches state 4.
        assertEquals("riga", stage().Points.get(7).code);
    }

    @Test
    public void theGalleryListsPhotosWithStateColoursOpensOneAndSharesTheSelection() throws Exception {
        tap("Fountain");
        shoot(1000, 800);
        phone.menu(R.string.photos);
        RecyclerView list = phone.activity.findViewById(R.id.pictureList);
        View item = list.getChildAt(0);
        // The row shows the stored file name and the point's value in brackets.
        assertEquals("21.1.jpg ( 10 )", ((TextView) item.findViewById(R.id.title)).getText().toString());
        View state = item.findViewById(R.id.icon);
        Bitmap drawn = Bitmap.createBitmap(state.getWidth(), state.getHeight(), Bitmap.Config.ARGB_8888);
        state.draw(new Canvas(drawn));
        // The icon is drawn into a bitmap, and its centre pixel must match the colour for state 1,
        // which is the point's state after one shot.
        assertEquals(ContextCompat.getColor(phone.activity, R.color.oz_state_1), drawn.getPixel(state.getWidth() / 2, state.getHeight() / 2));

        item.performClick();
        Intent view = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening a photo hands it to a viewer through the app's FileProvider authority, not as a
        // plain file path.
        assertEquals("eu.fenririo.blackbox.fileprovider", view.getData().getAuthority());

        // The long click selects the item, which the share button then acts on.
        item.performLongClick();
        phone.idle();
        phone.activity.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A single selected photo gives one stream URI, also served by the FileProvider.
        assertEquals(1, files.size());
        assertEquals("eu.fenririo.blackbox.fileprovider", files.get(0).getAuthority());
    }

    /** The preview surface the device makes for the scanner's SurfaceView. */
    static class PreviewSurface implements SurfaceHolder {
        /**
         * The surface is backed by a SurfaceTexture with texture name 0, so no real display is
         * needed.
         */
        final Surface surface = new Surface(new SurfaceTexture(0));

        public Surface getSurface() {
            return surface;
        }

        public Rect getSurfaceFrame() {
            // Reports a fixed 480 by 640 frame. The sizing, format and callback methods below do
            // nothing.
            return new Rect(0, 0, 480, 640);
        }

        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Canvas lockCanvas() {
            // Returns no canvas, so nothing can be drawn through this holder.
            return null;
        }

        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }
}
