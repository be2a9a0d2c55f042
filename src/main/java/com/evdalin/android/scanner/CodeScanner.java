package com.evdalin.android.scanner;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.evdalin.android.ActivityUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A camera preview shown inside a parent view at the viewfinder rectangle. Preview frames are
 * decoded on the executor, one at a time, and the decoded texts are handed out by poll. All
 * other methods run on the UI thread.
 */
public class CodeScanner implements SurfaceHolder.Callback, Camera.PreviewCallback {
  private static final Logger logger = LoggerFactory.getLogger(CodeScanner.class);

  private final ExecutorService executor;
  private final ViewGroup parent;
  private final SurfaceView view;
  private final boolean torch;

  private final MultiFormatReader reader = new MultiFormatReader();
  private final AtomicBoolean decoding = new AtomicBoolean();
  private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();

  private Rect position;
  private Camera camera;
  private Camera.Size size;
  private boolean surface;
  private boolean closed;

  /**
   * The camera opens once the camera permission is granted; torch keeps the flash light on.
   */
  public CodeScanner(ExecutorService executor, Activity activity, ViewGroup parent, Rect position,
                     boolean torch) {
    this.executor = executor;
    this.parent = parent;
    this.torch = torch;

    view = new SurfaceView(activity);
    view.getHolder().addCallback(this);
    parent.addView(view, new ViewGroup.MarginLayoutParams(0, 0));
    update(position);

    ActivityUtils.requestPermission(activity, Manifest.permission.CAMERA, granted -> {
      if (granted) open();
      else logger.warn("Camera permission denied");
    });
  }

  /**
   * Moves the preview to the rectangle (in the parent's pixels); null hides it.
   */
  public void update(Rect position) {
    this.position = position;
    view.setVisibility(position == null ? View.GONE : View.VISIBLE);
    if (position != null) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      params.leftMargin = position.left;
      params.topMargin = position.top;
      params.width = position.width();
      params.height = position.height();
      view.setLayoutParams(params);
    }
  }

  /**
   * The next decoded text, or null when none arrives within ms.
   */
  public String poll(long ms) throws InterruptedException {
    return texts.poll(ms, TimeUnit.MILLISECONDS);
  }

  public void close() {
    closed = true;
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
    parent.removeView(view);
  }

  private void open() {
    // The scanner may have been closed while the permission was asked.
    if (closed) return;
    try {
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      if (torch) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
      }
      size = parameters.getPreviewSize();
      camera.setPreviewCallback(this);
      startPreview();
    } catch (RuntimeException e) {
      logger.error("Failed to open camera: {}", e.getMessage());
    }
  }

  // The preview needs both the open camera and the view's surface, whichever comes last.
  private void startPreview() {
    if (camera != null && surface) {
      try {
        camera.setPreviewDisplay(view.getHolder());
        camera.startPreview();
      } catch (IOException e) {
        logger.error("Failed to start camera preview: {}", e.getMessage());
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surface = true;
    startPreview();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surface = false;
    if (camera != null) camera.stopPreview();
  }

  /**
   * Frames arriving while one is being decoded are dropped. The decoded part is the middle of
   * the frame in the viewfinder's proportions, e.g. 640x320 of 640x480 for a 200x100 viewfinder.
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Rect p = position;
    if (p == null || p.isEmpty() || !decoding.compareAndSet(false, true)) return;

    int width = Math.min(size.width, size.height * p.width() / p.height());
    int height = Math.min(size.height, size.width * p.height() / p.width());
    LuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
            (size.width - width) / 2, (size.height - height) / 2, width, height, false);

    executor.execute(() -> {
      try {
        texts.add(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
      } catch (ReaderException e) {
        // No code in this frame
      } finally {
        reader.reset();
        decoding.set(false);
      }
    });
  }
}
