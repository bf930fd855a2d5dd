/*
 * Shows a square dialog with a live camera preview and decodes QR codes from the preview frames
 * with ZXing on a background thread, then hands the decoded text to a callback on the main thread.
 * Scan opens a camera, sets up the reader and the dialog, and starts the thread. The surface
 * callbacks then configure the preview size, orientation and reusable frame buffers. The camera
 * delivers frames to onPreviewFrame, which passes only the newest one to run through the shared
 * pendingFrameData slot under lock, and run returns each buffer to the camera after trying to
 * decode it. A decoded result or the close button clears active and dismisses the dialog, and
 * onDismiss then stops the thread and releases the camera and the buffers.
 */
package eu.fenririo.blackbox.barcode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The object is itself the decoding thread, and Scan calls start() on it, so by Java's Thread
 * rules an instance can get through Scan only once; a second scan needs a new instance.
 */
public class BarcodeZebraDialog extends Thread
        implements SurfaceHolder.Callback, DialogInterface.OnDismissListener, Camera.PreviewCallback, View.OnClickListener {

    /**
     * Receives the decoded text, posted to the main looper of the activity passed to Scan.
     */
    public interface BarcodeZebraDialogCallback {
        void QRScanned(String Result);
    }

    Camera camera;
    SurfaceView surf;
    Handler mainHandler;
    SurfaceHolder holder;
    /**
     * Points to the dialog while a scan is running: Scan sets it just before starting the thread,
     * and onDismiss resets it to null.
     */
    public static BarcodeZebraDialog instance;
    AlertDialog qrDialog;
    /**
     * Text of the last decoded code, emptied at each Scan. Being static, it is shared across
     * instances, and the posted callback reads it when it runs on the main thread.
     */
    public static String lastResult = "";
    private BarcodeZebraDialogCallback callback;
    public Activity parentActivity;
    /**
     * Guards pendingFrameData: onPreviewFrame fills it and notifies, and run waits on it and
     * empties it.
     */
    private final Object lock = new Object();
    /**
     * Held while a result or the close button ends the scan, so setting active and dismissing the
     * dialog happen as one step.
     */
    private final Object processorLock = new Object();
    /**
     * Cleared by a result, the close button or onDismiss; run leaves its loop once it sees false.
     */
    boolean active = true;
    /**
     * Newest camera frame not yet taken by run, or null. It holds a single buffer, so frames that
     * arrive during a decode replace older ones.
     */
    ByteBuffer pendingFrameData;
    /**
     * Preview size chosen in setupPreview; run reads each frame with these dimensions.
     */
    public int width;
    public int height;
    /**
     * The decode hints list only QR codes, so the reader looks for no other format.
     */
    public static final List<BarcodeFormat> ALL_FORMATS = new ArrayList<BarcodeFormat>();
    private MultiFormatReader mMultiFormatReader;
    /**
     * YV12 stores the full-size luminance plane first, and that plane is the part
     * PlanarYUVLuminanceSource reads.
     */
    private static final int IMAGE_FORMAT = ImageFormat.YV12;

    private static final float REQUESTED_CAMERA_FPS = 30.0f;
    /**
     * Only preview sizes with a width in 400..1300 take part in the aspect-ratio search.
     */
    private static final int MAX_CAMERA_PREVIEW_WIDTH = 1300;
    /**
     * Target size for the fallback search, used when no preview width is in the allowed range.
     */
    private static final int DEFAULT_REQUESTED_CAMERA_PREVIEW_WIDTH = 640;
    private static final int DEFAULT_REQUESTED_CAMERA_PREVIEW_HEIGHT = 360;
    private static final int MIN_CAMERA_PREVIEW_WIDTH = 400;

    /**
     * Maps each array handed to the camera to its ByteBuffer. It is keyed by reference identity,
     * not content, so onPreviewFrame can tell arrays from createPreviewBuffer from any other
     * array. Clearing it in onDismiss makes any later frame be skipped.
     */
    private final Map<byte[], ByteBuffer> bytesToByteBuffer = new IdentityHashMap<>();

    static {
        ALL_FORMATS.add(BarcodeFormat.QR_CODE);
    }

    public int rotation = 0;
    /**
     * Filled by getCameraInstance, which leaves it holding the info of the camera it returned;
     * setupPreview reads its orientation and facing.
     */
    static Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    String TAG = "BarcodeDialog";

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // If run has not yet taken the previous frame, that older buffer goes back to the camera
        // for reuse, so at most one frame waits.
        synchronized (lock) {
            if (!bytesToByteBuffer.containsKey(data)) {
                Log.d(TAG, "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.");
                return;
            }
            if (pendingFrameData != null) {
                camera.addCallbackBuffer(pendingFrameData.array());
            }
            pendingFrameData = bytesToByteBuffer.get(data);
            lock.notifyAll();
        }
    }

    /**
     * Loops until active is false. It takes the waiting frame under lock, decodes it outside the
     * lock, and returns the buffer to the camera in finally whatever the outcome. An interrupt
     * while waiting ends the thread.
     */
    @Override
    public void run() {
        ByteBuffer data;
        while (true) {
            synchronized (lock) {
                while (active && (pendingFrameData == null)) {
                    try {
                        // Wait for the next frame to be received from the camera, since we
                        // don't have it yet.
                        lock.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Frame processing loop terminated.", e);
                        return;
                    }
                }
                if (!active) {
                    // Exit the loop once this thread has been shut down.
                    return;
                }
                // Hold onto the frame data locally, so that we can use this for detection below.
                // We need to clear pendingFrameData to ensure that this buffer isn't
                // recycled back to the camera before we are done using that data.
                data = pendingFrameData;
                pendingFrameData = null;
            }

            // The code below needs to run outside of synchronization, because this will allow
            // the camera to add pending frame(s) while we are running detection on the current
            // frame.
            try {
                Result r = null;
                // Uses the whole frame. A null source skips decoding, but the buffer is still
                // returned.
                PlanarYUVLuminanceSource source = buildLuminanceSource(data.array(), width, height);
                if (source != null) {
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try {
                        // Any failure here leaves r null. The reader is reset after each attempt
                        // so state from one attempt does not carry into the next.
                        r = mMultiFormatReader.decodeWithState(bitmap);
                    } catch (ReaderException re) {
                        // continue
                    } catch (NullPointerException re) {
                        // This is terrible. continue
                    } catch (ArrayIndexOutOfBoundsException re) {
                        // continue
                    } finally {
                        mMultiFormatReader.reset();
                    }
                    // A second pass on the inverted image catches light codes on a dark
                    // background. Only NotFoundException is swallowed here; other exceptions reach
                    // the outer catch and are logged.
                    if (r == null) {
                        LuminanceSource invertedSource = source.invert();
                        bitmap = new BinaryBitmap(new HybridBinarizer(invertedSource));
                        try {
                            r = mMultiFormatReader.decodeWithState(bitmap);
                        } catch (NotFoundException e) {
                            // continue
                        } finally {
                            mMultiFormatReader.reset();
                        }
                    }
                }
                if (r != null) {
                    // active is cleared before dismiss so the loop ends after this frame, and the
                    // text is stored in lastResult before the callback is posted.
                    synchronized (processorLock) {
                        lastResult = r.getText();
                        Log.d(TAG, "Found barcode: " + lastResult);
                        active = false;
                        try {
                            qrDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        processorLock.notifyAll();
                    }
                    // The callback runs on the activity's main looper, not on this thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.QRScanned(lastResult);
                        }
                    });
                }
            } catch (Exception t) {
                Log.e(TAG, "Exception thrown from receiver.", t);
            } finally {
                // Returning the array in finally keeps the camera supplied even when decoding
                // throws. onDismiss waits for this thread before releasing the camera, so the
                // camera is still open here.
                camera.addCallbackBuffer(data.array());
            }
        }
    }

    /**
     * Wraps the frame's luminance in a ZXing source covering the whole width×height area without
     * mirroring. If the constructor rejects the arguments, it returns null instead of throwing.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = new Rect(0, 0, width, height);

        // Go ahead and assume it's YUV rather than die.
        PlanarYUVLuminanceSource source = null;

        try {
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        } catch (Exception e) {
        }

        return source;
    }

    /**
     * Returns the first back-facing camera that opens, otherwise the first other camera that
     * opens, or null when none does. A camera that throws while being queried or opened is
     * skipped.
     */
    public static Camera getCameraInstance() {
        int numberOfCameras = Camera.getNumberOfCameras();
        // Try the rear-facing cameras first, then any other camera
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Camera cam = Camera.open(i);
                    if (cam != null) {
                        return cam;
                    }
                }
            } catch (Exception ex) {
            }
        }
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Camera cam = Camera.open(i);
                    if (cam != null) {
                        return cam;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Without camera permission, only requests it (request code 2) and returns without showing the
     * dialog. With permission, it opens a camera, builds the QR-only reader, inflates the dialog,
     * starts this thread and then registers the surface callback, which begins the preview once
     * the surface exists.
     */
    public void Scan(final Activity _parentActivity, String title, BarcodeZebraDialogCallback _callback) {
        mainHandler = new Handler(_parentActivity.getMainLooper());
        callback = _callback;
        // Cleared first so a start that fails leaves no result or instance from an earlier scan.
        lastResult = "";
        instance = null;
        int hasCamPermission = ContextCompat.checkSelfPermission(_parentActivity, Manifest.permission.CAMERA);
        if (hasCamPermission == PackageManager.PERMISSION_GRANTED) {
            camera = getCameraInstance();
            if (camera == null) {
                Utils.ShowToast("Cant open camera");
                return;
            }
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, ALL_FORMATS);
            mMultiFormatReader = new MultiFormatReader();
            mMultiFormatReader.setHints(hints);

            AlertDialog.Builder dialog = new AlertDialog.Builder(_parentActivity);
            LayoutInflater inflater = _parentActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.barcode_dialog, null);
            surf = dialogView.findViewById(R.id.surface);
            ImageButton butclose = dialogView.findViewById(R.id.close);
            butclose.setOnClickListener(this);
            ImageButton butflash = dialogView.findViewById(R.id.flash);
            butflash.setOnClickListener(this);
            TextView ttl = dialogView.findViewById(R.id.title);
            ttl.setText(title);
            holder = surf.getHolder();
            if (holder == null) {
                camera = null;
                Utils.ShowToast("Cant open surface");
                return;
            }
            // The thread starts before the surface callback is added; run simply waits on lock
            // until the first frame arrives.
            instance = this;
            start();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            Rect rect = new Rect();
            Window window = _parentActivity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // The dialog is a square whose side is 90% of the shorter side of the visible window
            // area. A 1080×2000 frame gives 972×1800, so size is 972.
            int w = (int) (rect.width() * 0.9f);
            int h = (int) (rect.height() * 0.9f);
            int size = Math.min(w, h);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);

            ViewGroup.MarginLayoutParams glp = new ViewGroup.MarginLayoutParams(lp);

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size, size);
            ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(size, size);

            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(size, size);

            dialog.setView(dialogView);
            qrDialog = dialog.create();
            qrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            qrDialog.show();

            qrDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            qrDialog.getWindow().setLayout(size, size);
            qrDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

            // Assumes the surface sits two levels below a FrameLayout in barcode_dialog; that
            // FrameLayout is resized to the same square.
            FrameLayout root = (FrameLayout) surf.getParent().getParent();
            root.setLayoutParams(flp);

            // Dismissal by a result, by the close button or by the system leads to onDismiss,
            // which stops the thread and releases the camera.
            qrDialog.setOnDismissListener(this);
        } else {
            ActivityCompat.requestPermissions(_parentActivity, new String[]{Manifest.permission.CAMERA}, 2);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setupPreview(holder);
    }

    /**
     * Called when the surface is created or changed and when orientation changes. Restarts the
     * preview with a size, focus mode and rotation chosen for the current surface. Any failure,
     * including an empty size list, is only logged.
     */
    void setupPreview(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder.getSurface() == null) {
            Log.d(TAG, "holder.getSurface() == null");
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: happens if preview was not running
            Log.d(TAG, "Error stopping camera preview: " + e.getMessage());
        }
        try {
            int width = 0;
            int height = 0;

            float screenAspectRatio;

            // In portrait the ratio is taken as height/width so that it can be compared with the
            // camera's width/height ratios; a square 972×972 surface gives 1.0 either way.
            if (Utils.isPortraitMode(AppData.get().ctx)) {
                screenAspectRatio = (float) holder.getSurfaceFrame().height() / (float) holder.getSurfaceFrame().width();
            } else {
                screenAspectRatio = (float) holder.getSurfaceFrame().width() / (float) holder.getSurfaceFrame().height();
            }

            // Camera preview size
            int bestPreviewWidth = DEFAULT_REQUESTED_CAMERA_PREVIEW_WIDTH;
            int bestPreviewHeight = DEFAULT_REQUESTED_CAMERA_PREVIEW_HEIGHT;

            Camera.Parameters parameters = camera.getParameters();

            Camera.Size bestPreviewSize = null;
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size s : supportedPreviewSizes) {
                width = s.width;
                height = s.height;
            }
            float bestPreviewAspectRatio = Float.MAX_VALUE;

            // Keeps the size whose width/height ratio is closest to the surface ratio. A size
            // whose difference lies within Utils.ASPECT_RATIO_TOLERANCE of the best difference so
            // far wins only if it is wider, and the best difference stays unchanged. With ratio
            // 1.0, 640×480 (diff 0.333) is taken first, then 1280×960 (same diff) replaces it as
            // wider.
            for (Camera.Size size : supportedPreviewSizes) {
                if (size.width < MIN_CAMERA_PREVIEW_WIDTH || size.width > MAX_CAMERA_PREVIEW_WIDTH) {
                    continue;
                }

                float previewAspectRatio = (float) size.width / size.height;
                float aspectRatioScale = Math.abs(screenAspectRatio - previewAspectRatio);

                if (Math.abs(aspectRatioScale - bestPreviewAspectRatio) < Utils.ASPECT_RATIO_TOLERANCE) {
                    if (bestPreviewSize == null || bestPreviewSize.width < size.width) {
                        bestPreviewSize = size;
                    }
                } else if (aspectRatioScale < bestPreviewAspectRatio) {
                    bestPreviewSize = size;
                    bestPreviewAspectRatio = aspectRatioScale;
                }
            }

            // Fallback when no width is in range: picks the size closest to 640×360 by summed
            // width and height difference. For example, 320×240 scores 320+120=440 and beats
            // 1920×1080 at 1280+720=2000.
            if (bestPreviewSize == null) {
                int bestScaleDiff = Integer.MAX_VALUE;
                for (Camera.Size size : supportedPreviewSizes) {
                    int scaleDiff = Math.abs(size.width - bestPreviewWidth) + Math.abs(size.height - bestPreviewHeight);
                    if (scaleDiff < bestScaleDiff) {
                        bestPreviewSize = size;
                        bestScaleDiff = scaleDiff;
                    }
                }
            }

            // Reached only when the camera lists no preview sizes; the exception ends setup in the
            // catch below.
            if (bestPreviewSize == null) {
                throw new IOException("Could not find suitable preview size.");
            }

            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            parameters.setPreviewFormat(IMAGE_FORMAT);

            // Continuous video focus refocuses without autoFocus calls. If it is unsupported, the
            // camera keeps its default focus mode.
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else {
                Log.i(TAG, "Camera auto focus is not supported on this device.");
            }

            int rotation_ = ((WindowManager)
                    AppData.get().ctx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation_) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    Log.e(TAG, "Bad device rotation value: " + rotation_);
            }
            // For a back camera the display angle is the sensor orientation minus the screen
            // rotation: sensor 90 gives 90 at ROTATION_0 and 0 at ROTATION_90. An unknown rotation
            // value leaves degrees at 0.
            int angle = (cameraInfo.orientation - degrees + 360) % 360;
            // A front camera's preview is mirrored, so its angle turns the other way: sensor 270
            // and ROTATION_0 give 90.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                angle = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            // Stored as a count of quarter turns, 0..3.
            this.rotation = angle / 90;
            camera.setDisplayOrientation(angle);

            camera.setParameters(parameters);

            // Four frame buffers are needed for working with the camera:
            //
            //   one for the frame that is currently being executed upon in doing detection
            //   one for the next pending frame to process immediately upon completing detection
            //   two for the frames that the camera uses to populate future preview images
            this.width = bestPreviewSize.width;
            this.height = bestPreviewSize.height;

            camera.setPreviewDisplay(holder);
            // Important: Call startPreview() to start updating the preview
            // surface. Preview must be started before you can take a picture.
            camera.startPreview();
            // With buffered callbacks the camera fills only arrays added through addCallbackBuffer
            // and skips frames while none is free. Each array added here is registered in
            // bytesToByteBuffer by createPreviewBuffer.
            camera.setPreviewCallbackWithBuffer(this);
            camera.addCallbackBuffer(createPreviewBuffer(bestPreviewSize));
            camera.addCallbackBuffer(createPreviewBuffer(bestPreviewSize));
            camera.addCallbackBuffer(createPreviewBuffer(bestPreviewSize));
            camera.addCallbackBuffer(createPreviewBuffer(bestPreviewSize));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Sizes a buffer for one YV12 frame at 12 bits per pixel: 640×360 gives 2,764,800 bits, which
     * is 345,600 bytes, plus one spare byte for 345,601. The array is recorded in
     * bytesToByteBuffer so onPreviewFrame accepts it.
     */
    private byte[] createPreviewBuffer(Camera.Size previewSize) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(IMAGE_FORMAT);
        long sizeInBits = (long) previewSize.height * previewSize.width * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;

        // Creating the byte array this way and wrapping it, as opposed to using .allocate(),
        // should guarantee that there will be an array to work with.
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            // I don't think that this will ever be executed.
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }

        bytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Rebuilds the preview for the new surface size.
        setupPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        //Nothing to do
    }

    /**
     * Order matters here. active is cleared and the thread is interrupted and joined before the
     * camera is released, so run finishes its last buffer return first. The reader is then
     * dropped, the buffer map emptied and instance reset.
     */
    @Override
    public void onDismiss(DialogInterface arg0) {
        active = false;
        try {
            this.interrupt();
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        if (mMultiFormatReader != null) {
            try {
                mMultiFormatReader.reset();
            } catch (Exception e) {
                // Ignore
                e.printStackTrace();
            }
            mMultiFormatReader = null;
        }

        bytesToByteBuffer.clear();

        instance = null;
    }

    /**
     * Re-runs preview setup with the saved holder so the display angle follows the new screen
     * rotation. Before Scan has set a holder, setupPreview returns at once.
     */
    public void notifyOrientationChange() {
        setupPreview(holder);
    }

    @Override
    public void onClick(View v) {
        // Closing goes through dismiss, so cleanup happens in onDismiss just as it does after a
        // result.
        if (v.getId() == R.id.close) {
            synchronized (processorLock) {
                active = false;
                try {
                    qrDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processorLock.notifyAll();
            }
        }
        // The button's selected state records whether the torch is on; each press flips it and
        // applies the matching flash mode.
        if (v.getId() == R.id.flash) {
            ImageButton butflash = (ImageButton) v;
            if (butflash.isSelected()) {
                butflash.setSelected(false);
                updateFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                butflash.setSelected(true);
                updateFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
    }

    /**
     * Does nothing once the camera is released. If the mode cannot be applied, the error is
     * printed and the button keeps its flipped state.
     */
    private void updateFlashMode(String mode) {
        if (camera == null)
            return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
