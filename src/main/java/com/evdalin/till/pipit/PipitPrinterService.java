/*
 * Printer service whose receipts never reach hardware. An AndroidPrinter subclass renders each
 * receipt to a bitmap, encodes it as a PNG data URL and emits it as a "pipit-printer" event. It
 * always reports a status with no errors. A request to open the cash drawer plays a sound instead.
 * open prepares that sound and close releases it.
 */
package com.evdalin.till.pipit;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.evdalin.android.AndroidPrinter;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.TillPrinter;
import com.evdalin.till.pi.TillPrinterService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Optional;

/**
 * Local Pipit printer service that renders receipts as PNG images and emits them as plugin events
 */
class PipitPrinterService extends TillPrinterService {
  private final PipitPlugin plugin;

  /**
   * Null before open, after close, or when the sound could not be loaded, and in each of these
   * cases opening the drawer is silent.
   */
  private MediaPlayer mediaPlayer;

  protected PipitPrinterService(PipitPlugin plugin, String serviceID, String serviceName) {
    super(serviceID, serviceName);
    this.plugin = plugin;
  }

  @Override
  public void open(AbstractCommandHandler commandHandler) throws IOException {
    // The base open runs first, so if it throws, no player is created.
    super.open(commandHandler);

    this.mediaPlayer = new MediaPlayer();

    try (AssetFileDescriptor afd = plugin.getContext().getAssets().openFd("public/assets/audio/cash-register-drawer-open-with-bell.mp3")) {
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      mediaPlayer.prepare();
    } catch (IOException e) {
      // A missing or unreadable sound file does not fail open; only the drawer sound is lost.
      this.mediaPlayer = null;
    }

  }

  @Override
  public void close() throws IOException {
    // Setting the field to null after release keeps the drawer callback from using a released
    // player and makes a repeated close harmless.
    Optional.ofNullable(mediaPlayer).ifPresent(MediaPlayer::release);
    mediaPlayer = null;

    super.close();
  }

  @Override
  protected TillPrinter createTillPrinter() throws IOException {
    // The anonymous subclass replaces the hardware hooks: status checks, the drawer and the
    // receipt output.
    return new AndroidPrinter(576, 80, 30, plugin.printerFont, true, false) {
      @Override
      protected EnumSet<PrinterStatus> getPrinterStatus() {
        return EnumSet.noneOf(PrinterStatus.class); // No paper or cover errors
      }

      @Override
      protected void openCashDrawer(int onTimeMillis, int offTimeMillis) {
        // Play a cash drawer sound instead of opening a physical drawer
        Optional.ofNullable(PipitPrinterService.this.mediaPlayer)
                .ifPresent(player -> {
                  // Rewinding first lets each drawer request play the sound from the start, even
                  // after an earlier play.
                  player.seekTo(0);
                  player.start();
                });
      }

      @Override
      protected void printReceipt(CutMode cutMode, int receiptHeight) throws IOException {
        // The bitmap is exactly as tall as the rendered receipt.
        Bitmap bitmap = generateReceiptBitmap(receiptHeight, Bitmap.Config.ARGB_8888);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect, and a false return becomes an
        // IOException for the caller.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png))
          throw new IOException("Failed to convert receipt to PNG");

        PipitPrinterService.this.plugin.emitPipitEvent(new JSObject()
                .put("type", "pipit-printer")
                .put("src", "data:image/png;base64," +
                        Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
      }
    };
  }
}
