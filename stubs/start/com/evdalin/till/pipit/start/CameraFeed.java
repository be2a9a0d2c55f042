// Stands in for the device's camera (and Android's camera permission dialog) under Robolectric: a
// picture held in front of the camera arrives as NV21 preview frames every 100 ms, delivered on the
// main thread as the camera would, through the Robolectric camera's preview callback.
package com.evdalin.till.pipit.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public class CameraFeed {
  private static Thread feeder;

  /** The user grants the camera permission that the app asked for. */
  public static void grant(Activity activity) {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null)
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
              new int[]{PackageManager.PERMISSION_GRANTED});
  }

  /**
   * Holds a picture in front of the camera until the next call: `qr:TEXT`, `code128:TEXT`, an
   * image file (PNG, JPEG) or `none`.
   */
  public static synchronized void show(Activity activity, String picture) throws IOException, WriterException {
    if (feeder != null) feeder.interrupt();
    feeder = null;
    if (picture.equals("none")) return;

    BitMatrix image;
    if (picture.startsWith("qr:")) {
      image = new QRCodeWriter().encode(picture.substring(3), BarcodeFormat.QR_CODE, 0, 0);
    } else if (picture.startsWith("code128:")) {
      image = new Code128Writer().encode(picture.substring(8), BarcodeFormat.CODE_128, 0, 40);
    } else {
      // Dark pixels of the image file
      BufferedImage file = ImageIO.read(new File(picture));
      if (file == null) throw new IOException("Not an image: " + picture);
      image = new BitMatrix(file.getWidth(), file.getHeight());
      for (int y = 0; y < file.getHeight(); y++)
        for (int x = 0; x < file.getWidth(); x++) {
          int rgb = file.getRGB(x, y);
          if (((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000 < 128)
            image.set(x, y);
        }
    }

    feeder = new Thread(() -> {
      try {
        while (true) {
          activity.runOnUiThread(() -> deliver(activity, image));
          Thread.sleep(100);
        }
      } catch (InterruptedException e) {
        // Taken away
      }
    }, "camera feed");
    feeder.setDaemon(true);
    feeder.start();
  }

  // The camera view's surface is created (as the display would once the view is shown), then the
  // frame is delivered while the camera previews.
  private static void deliver(Activity activity, BitMatrix image) {
    SurfaceView view = find(activity.getWindow().getDecorView());
    if (view == null || !view.isShown()) return;
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      Camera camera = camera(callback);
      if (camera == null) continue;
      ShadowCamera shadow = shadowOf(camera);
      if (shadow.getPreviewDisplay() == null) callback.surfaceCreated(holder);
      if (shadow.isPreviewing()) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadow.invokePreviewCallback(nv21(image, size.width, size.height));
      }
    }
  }

  private static SurfaceView find(View view) {
    if (view instanceof SurfaceView surface) return surface;
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) {
        SurfaceView found = find(group.getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  // The camera that a surface's user (the app's scanner) holds
  private static Camera camera(Object callback) {
    try {
      for (Field field : callback.getClass().getDeclaredFields())
        if (field.getType() == Camera.class) {
          field.setAccessible(true);
          return (Camera) field.get(callback);
        }
      return null;
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  // The picture on white, centred and scaled to fit half the frame (by a whole number when it
  // grows); grey chroma
  private static byte[] nv21(BitMatrix image, int width, int height) {
    byte[] frame = new byte[width * height * 3 / 2];
    Arrays.fill(frame, (byte) 255);
    Arrays.fill(frame, width * height, frame.length, (byte) 128);
    double fit = Math.min(width / 2.0 / image.getWidth(), height / 2.0 / image.getHeight());
    double scale = fit >= 1 ? Math.floor(fit) : fit;
    int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
    int left = (width - w) / 2, top = (height - h) / 2;
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        if (image.get((int) (x / scale), (int) (y / scale))) frame[(top + y) * width + left + x] = 0;
    return frame;
  }
}
