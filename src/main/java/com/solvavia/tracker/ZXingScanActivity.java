/*
 * Runs the camera around a single decode loop. onCreate asks for the camera permission if needed.
 * The camera is opened in onResume, or in onRequestPermissionsResult right after a grant, and it
 * is released in onPause. The preview starts only once the camera is open and the surface exists:
 * mCamera and hasSurface track the two, and whichever of them becomes ready second calls
 * startPreview. Every preview frame goes through decode, and the first frame that yields text
 * closes the camera and ends the screen with that text.
 */
package com.solvavia.tracker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Barcode / QR scanner. Preview frames of the back camera are decoded until one gives a text,
 * which is returned as RESULT_OK with the String extra "result". If the camera can't be opened
 * the screen closes with RESULT_CANCELED.
 */
public class ZXingScanActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private ActionBar actionBar;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera reads it to decide whether the
     * preview can start yet.
     */
    private boolean hasSurface;
    /**
     * One reader serves all frames, and decode resets it after each attempt.
     */
    private MultiFormatReader multiFormatReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zxing_scan);
        initActionBar();

        mSurfaceView = (SurfaceView) findViewById(R.id.scan_preview);
        mSurfaceView.getHolder().addCallback(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        View layout = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);

        TextView titleView = (TextView) findViewById(R.id.action_bar_title);
        titleView.setText(R.string.scan);

        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        rightNewBtn.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission the camera is opened from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Releasing the camera here frees it while this screen is paused, and onResume opens it
        // again.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty results array, as when the request is interrupted, counts as a refusal and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                cameraFailed();
            }
        }
    }

    private void openCamera() {
        // Both onResume and the permission result can call this, so a camera that is already open
        // is kept as it is.
        if (mCamera != null)
            return;
        try {
            // The first back-facing camera; null when the device has none.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // Thrown when the camera is in use or the permission was refused.
            mCamera = null;
        }
        if (mCamera == null) {
            cameraFailed();
            return;
        }
        // Portrait screen, as in FindingActivity.
        mCamera.setDisplayOrientation(90);
        // Frames arrive through onPreviewFrame once startPreview runs.
        mCamera.setPreviewCallback(this);
        // Otherwise the preview starts in surfaceCreated.
        if (hasSurface)
            startPreview();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is removed before stopPreview so that no further frame reaches
            // onPreviewFrame while the camera is being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void cameraFailed() {
        Toast.makeText(this, R.string.cannot_open_the_camera, Toast.LENGTH_LONG).show();
        // The caller gets RESULT_CANCELED with no intent, both when the camera can't be opened and
        // when the permission is refused.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read from the camera for each frame, because decode needs the
        // frame's width and height to find the Y plane.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            closeCamera();
            Intent intent = new Intent();
            intent.putExtra("result", text);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Decodes one NV21 preview frame; only its Y plane (the first width*height bytes) is read.
     * Returns the text, or null when the frame holds no readable code.
     */
    String decode(byte[] data, int width, int height) {
        // The crop covers the whole frame (left 0, top 0, full width and height), and false means
        // the image is not flipped horizontally.
        LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // For example, a 640x480 frame gives its first 307200 bytes as luminance. A frame
            // without a code throws NotFoundException, and decode returns null.
            return multiFormatReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            // reset runs on both paths so that no state from one frame carries into the next.
            multiFormatReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // If the camera opened before the surface existed, the preview starts here.
        if (mCamera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
