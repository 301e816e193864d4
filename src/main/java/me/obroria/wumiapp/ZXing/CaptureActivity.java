/*
 * Scans a barcode with the camera. Once the SurfaceView's surface exists, the camera is opened and
 * each preview frame goes to decode. decode hands the frame's brightness data to zxing's
 * MultiFormatReader. On success it returns the text to the caller and finishes; otherwise the next
 * frame is tried. The camera is released when the surface is destroyed.
 */
package me.obroria.wumiapp.ZXing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import me.obroria.wumiapp.R;

/**
 * 扫描条码：相机预览帧交给 zxing 解码，成功后以返回码 0 把文本放进 "Code" 返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera mCamera;
    /**
     * One reader is reused for every frame.
     */
    private MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 横屏与相机传感器方向一致，预览帧无需旋转即可解码
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() gives the first back-facing camera or null if there is none; any
            // failure here, including that null, is caught below and closes the screen.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so no frame reaches
            // onPreviewFrame for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After a successful decode calls finish, frames still arriving are skipped so the result
        // is not set a second time.
        if (!isFinishing()) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            decode(data, size.width, size.height);
        }
    }

    /**
     * 解码一帧 NV21 预览数据，成功则返回扫描结果并关闭
     *
     * @return 是否解码成功
     */
    public boolean decode(byte[] data, int width, int height) {
        // The crop covers the whole frame with no mirroring; only the first width × height bytes,
        // the brightness plane of an NV21 frame, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            com.google.zxing.Result result = mReader.decode(bitmap);
            Intent intent = new Intent();
            intent.putExtra("Code", result.getText());
            // The caller recognises a scan by result code 0 and reads the text from the "Code"
            // extra.
            setResult(0, intent);
            finish();
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }
}
