package com.evdalin.till.pipit;

import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.evdalin.android.scanner.CodeScanner;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.HIDService;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local barcode scanner service that uses the camera-based CodeScanner
 */
class PipitScannerService extends HIDService {
  private static final Logger logger = LoggerFactory.getLogger(PipitScannerService.class);

  private final ExecutorService executor;
  private final PipitPlugin plugin;

  private CodeScanner codeScanner;
  private Rect position;

  private Future<?> reader;

  private MediaPlayer mediaPlayer;

  PipitScannerService(PipitPlugin plugin, ExecutorService executor, String deviceID,
                             String deviceName) {
    super(deviceID, deviceName, EnumSet.of(AbstractCommandHandler.Service.Hint.SCANNER));
    this.plugin = plugin;
    this.executor = executor;
  }

  /**
   * The position is stored for a scanner created later. A live scanner is updated on the UI thread
   * because it manages views.
   */
  public synchronized void updateViewfinder(Rect position) {
    this.position = position;
    Optional.ofNullable(codeScanner)
            .ifPresent(scanner -> plugin.getActivity()
                    .runOnUiThread(() -> scanner.update(position)));
  }

  @Override
  public synchronized void open(AbstractCommandHandler commandHandler) throws IOException {
    super.open(commandHandler);

    this.mediaPlayer = new MediaPlayer();

    try (AssetFileDescriptor afd = plugin.getContext().getAssets().openFd("public/assets/audio/beep.wav")) {
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      mediaPlayer.prepare();
    } catch (IOException e) {
      this.mediaPlayer = null;
    }
  }

  @Override
  public synchronized void close() {
    Optional.ofNullable(mediaPlayer).ifPresent(MediaPlayer::release);
    mediaPlayer = null;

    // Only cancels the reader. Closing the scanner and emitting the "closed" event happen in the
    // reader's finally block.
    stop();
  }

  @Override
  protected synchronized void start() {
    // The scanner view must be built on the UI thread. The latch makes this worker wait until it
    // exists before polling. The worker keeps its own task and scanner, as a stop and a new start
    // may replace both before it ends.
    Future<?>[] self = new Future<?>[1];
    CodeScanner[] own = new CodeScanner[1];
    reader = self[0] = executor.submit(() -> {
      CountDownLatch counter = new CountDownLatch(1);

      try {
        plugin.getActivity().runOnUiThread(() -> {
          // Inside the lambda, this is the service, so codeScanner is written under the same lock
          // that start, stop and the poll loop use.
          synchronized (this) {
            // A worker stopped while it waited gets no scanner.
            if (self[0].isCancelled()) return;
            ViewGroup parent = (ViewGroup) plugin.getBridge().getWebView().getParent();
            codeScanner = own[0] = new CodeScanner(executor, plugin.getActivity(), parent, position, false);
            counter.countDown();
          }
        });

        counter.await();

        plugin.emitPipitEvent(new JSObject()
                .put("type", "pipit-scanner")
                .put("state", "open"));

        String previous = null;
        Long insertAt = null;

        while (true) {
          CodeScanner scanner;

          synchronized (this) {
            // The loop exits when stop cancels the task, a new start replaces it or the scanner
            // is gone. The scanner is copied to a local so the blocking poll runs outside the lock.
            if (reader != self[0] ||
                    reader.isCancelled() ||
                    (scanner = codeScanner) == null)
              break;
          }

          // The bounded wait lets cancellation be noticed at least every 500 ms.
          String text = scanner.poll(500);

          // A code is only reported once it has been seen repeatedly for more than 500 ms
          if (text != null && text.equals(previous)) {
            if (insertAt == null) {
              insertAt = System.currentTimeMillis() + 500;
            } else if (insertAt < System.currentTimeMillis()) {
              // A code is reported once, then suppressed until a different read or no read. For
              // example, if the code is seen at 0 and again at 100, insertAt is 600 and the code
              // is reported on the first matching poll after 600.
              insertAt = Long.MAX_VALUE;

              try {
                // A header event carrying the text length, followed by one event per character
                HIDEvent[] events = Stream.concat(
                        Stream.of(new HIDEvent((short) 1, (short) 59, text.length())),
                        text.chars().mapToObj(ch -> new HIDEvent((short) 140, (short) 254, ch)))
                        .toArray(HIDEvent[]::new);
                reportHIDEvents(events);
              } catch (IOException e) {
                logger.error("Failed to send HID events for scanned string '{}': {}", text, e.getMessage());
              }

              plugin.emitPipitEvent(new JSObject()
                      .put("type", "pipit-scanner")
                      .put("state", "scan")
                      .put("text", text));

              // Beeps after the report has been sent, under the lock so that close cannot release
              // the player meanwhile.
              synchronized (this) {
                Optional.ofNullable(mediaPlayer).ifPresent(MediaPlayer::start);
              }
            }
          } else {
            previous = text;
            insertAt = null;
          }
        }
      } catch (InterruptedException e) {
        logger.warn("Scanner thread interrupted");

        // Restores the interrupt flag that cancel(true) set.
        Thread.currentThread().interrupt();
      } catch (Throwable e) {
        logger.error("Scanner thread failed: {}", e.getMessage(), e);
      } finally {
        logger.info("Scanner thread exiting");

        // Clearing reader makes isStarted false and allows a new start. This worker's own scanner
        // view is closed on the UI thread; what a new start has set is left to it.
        synchronized (this) {
          Optional.ofNullable(own[0])
                  .ifPresent(scanner -> plugin.getActivity().runOnUiThread(scanner::close));
          if (codeScanner == own[0]) codeScanner = null;
          if (reader == self[0]) reader = null;
        }

        plugin.emitPipitEvent(new JSObject()
                .put("type", "pipit-scanner")
                .put("state", "closed"));
      }
    });
  }

  @Override
  protected synchronized void stop() {
    // cancel(true) interrupts a blocked poll or latch wait. The loop also checks isCancelled.
    Optional.ofNullable(reader)
            .ifPresent(task -> task.cancel(true));
  }

  @Override
  protected synchronized boolean isStarted() {
    // A finished or cancelled task counts as stopped even before finally clears reader.
    return reader != null &&
            !reader.isDone() &&
            !reader.isCancelled();
  }
}
