// Stand-in for ML Kit's CameraX source (com.google.mlkit:camera is not served). The camera is a
// device: its frames come from the image file that the system property "camera.image" names. The
// codes in a frame (its QR codes, else one 1D code) are decoded by ZXing and handed to the detection
// callback as ML Kit Barcode results; without an image every frame holds none. While started it
// sends a frame every FRAME_INTERVAL_MS on the main thread, once the app holds the CAMERA
// permission (without it a camera doesn't open).
package com.google.mlkit.vision.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import androidx.camera.view.PreviewView;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class CameraXSource {
  public static final String IMAGE_PROPERTY = "camera.image";
  static final long FRAME_INTERVAL_MS = 500;

  private final CameraSourceConfig config;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable frame = this::sendFrame;
  private Size previewSize;
  private boolean started;

  public CameraXSource(CameraSourceConfig config, PreviewView previewView) {
    this.config = config;
  }

  public void start() {
    started = true;
    handler.removeCallbacks(frame);
    handler.post(frame);
  }

  public void stop() {
    started = false;
    handler.removeCallbacks(frame);
  }

  public void close() {
    stop();
  }

  /** The frame size in the camera's axes (a portrait image W x H is H x W), or null before a frame. */
  public Size getPreviewSize() {
    return previewSize;
  }

  private void sendFrame() {
    if (!started) {
      return;
    }
    if (config.context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      handler.postDelayed(frame, FRAME_INTERVAL_MS);
      return;
    }
    List<Barcode> barcodes = new ArrayList<>();
    String path = System.getProperty(IMAGE_PROPERTY);
    if (path != null && new File(path).isFile()) {
      try {
        BufferedImage image = ImageIO.read(new File(path));
        previewSize = new Size(image.getHeight(), image.getWidth());
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        try {
          for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap)) {
            barcodes.add(new Barcode(new DecodedCode(result)));
          }
        } catch (NotFoundException noQrCode) {
          barcodes.add(new Barcode(new DecodedCode(new MultiFormatReader().decode(bitmap))));
        }
      } catch (NotFoundException e) {
        // a frame with no code in it
      } catch (IOException e) {
        throw new IllegalStateException("camera image " + path + " can't be read", e);
      }
    }
    config.callback.onDetectionTaskReceived(Tasks.forResult(barcodes));
    if (started) {
      handler.postDelayed(frame, FRAME_INTERVAL_MS);
    }
  }

  /** A ZXing result seen through ML Kit's barcode interface: a QR or 1D code holding text. */
  private static final class DecodedCode implements BarcodeSource {
    private final Result result;

    DecodedCode(Result result) {
      this.result = result;
    }

    @Override public int getFormat() {
      BarcodeFormat format = result.getBarcodeFormat();
      return format == BarcodeFormat.CODE_128 ? Barcode.FORMAT_CODE_128
          : format == BarcodeFormat.EAN_13 ? Barcode.FORMAT_EAN_13
          : format == BarcodeFormat.ITF ? Barcode.FORMAT_ITF
          : format == BarcodeFormat.UPC_A ? Barcode.FORMAT_UPC_A : Barcode.FORMAT_QR_CODE;
    }
    @Override public int getValueType() {
      return result.getText().startsWith("http") ? Barcode.TYPE_URL : Barcode.TYPE_TEXT;
    }
    @Override public Rect getBoundingBox() {
      float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
      for (ResultPoint p : result.getResultPoints()) {
        left = Math.min(left, p.getX());
        top = Math.min(top, p.getY());
        right = Math.max(right, p.getX());
        bottom = Math.max(bottom, p.getY());
      }
      return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }
    @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
    @Override public Barcode.ContactInfo getContactInfo() { return null; }
    @Override public Barcode.DriverLicense getDriverLicense() { return null; }
    @Override public Barcode.Email getEmail() { return null; }
    @Override public Barcode.GeoPoint getGeoPoint() { return null; }
    @Override public Barcode.Phone getPhone() { return null; }
    @Override public Barcode.Sms getSms() { return null; }
    @Override public Barcode.UrlBookmark getUrl() { return null; }
    @Override public Barcode.WiFi getWifi() { return null; }
    @Override public String getDisplayValue() { return result.getText(); }
    @Override public String getRawValue() { return result.getText(); }
    @Override public byte[] getRawBytes() { return result.getRawBytes(); }
    @Override public Point[] getCornerPoints() { return null; }
  }
}
