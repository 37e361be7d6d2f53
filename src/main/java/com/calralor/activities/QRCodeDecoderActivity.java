/*
 * Opens the first camera in portrait, shows its preview and passes preview frames to a single
 * background thread that decodes the luminance plane as a QR code. Two flags gate the frames:
 * mDecoding lets only one frame be in flight at a time, and mDone ends scanning once a result is
 * set. The camera is released when the surface is destroyed, when opening fails and in onDestroy.
 * Opening failures show a message and finish.
 */
package com.calralor.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calralor.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a device id from a QR code with the camera. Preview frames are decoded with ZXing off the
 * main thread, one at a time; the first code found goes back as the "device_id" extra. Leaving
 * without a code returns no data.
 */
public class QRCodeDecoderActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * A single thread decodes frames strictly one after another. onDestroy shuts it down.
     */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    /**
     * Frames arriving while one is being decoded are dropped.
     */
    private boolean mDecoding;
    /**
     * Set once a code has been accepted. From then on, new frames are skipped and late decode
     * results are ignored.
     */
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_decoder);
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.scan_id_by_code));
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        SurfaceView preview = findViewById(R.id.idSvCameraPreview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open returns null when there is no back-facing camera. The resulting
            // NullPointerException is caught below as a RuntimeException.
            mCamera = Camera.open();
            // Only the on-screen preview is rotated. Frames reach onPreviewFrame unrotated, which
            // the QR reader tolerates.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            releaseCamera();
            Toast.makeText(this, getString(R.string.qr_camera_unavailable), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Both flags are only read and changed on the main thread: here and inside runOnUiThread.
        if (mDecoding || mDone)
            return;
        mDecoding = true;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        mDecoder.execute(() -> {
            String text = decode(data, width, height);
            runOnUiThread(() -> {
                // Cleared after every attempt, failed or not, so the next preview frame is
                // decoded.
                mDecoding = false;
                if (text != null && !mDone) {
                    mDone = true;
                    setResult(RESULT_OK, new Intent().putExtra("device_id", text));
                    finish();
                }
            });
        });
    }

    /**
     * The preview is NV21, whose first width * height bytes are the luminance the reader needs.
     */
    private String decode(byte[] data, int width, int height) {
        // The crop covers the whole frame, from 0,0 to width by height, and the image is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resetting the shared reader after every frame keeps state from one attempt out of
            // the next.
            mReader.reset();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed before release, so no frame is delivered to a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
        mDecoder.shutdownNow();
    }
}
