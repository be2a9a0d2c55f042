/*
 * Renders receipt lines handed over by TillPrinter into an Android Bitmap. Lines are buffered
 * through addReceiptLine until generateReceiptBitmap draws them onto a white canvas and empties
 * the buffer. Font paints are built once per pixel height at construction, and getFont hands out a
 * fresh black copy for each text run. When a cache directory is set, NV bitmaps stored through the
 * superclass are also serialized to files, so getNVBitmap can reload them when the superclass has
 * none. makeMonochrome thresholds an ARGB bitmap in place by luminance.
 */
package com.evdalin.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.evdalin.till.pi.TillPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AndroidPrinter extends TillPrinter {
    private static final Logger logger = LoggerFactory.getLogger(AndroidPrinter.class);

    private final Typeface baseFont;
    private final boolean antiAlias;
    private final boolean extraBold;
    private final Map<Integer, Paint> fontMap;
    private final List<Line> lines = new ArrayList<>();
    private File cacheDir;

    public static Bitmap makeMonochrome(Bitmap bitmap, float threshold) {
        // The threshold is a fraction scaled to the 0..256 gray range, e.g. 0.5 becomes 128; a
        // threshold of 1.0 can never be reached, so every pixel turns black.
        threshold = threshold * 256;
        for (int yy = 0; yy < bitmap.getHeight(); yy++) {
            for (int xx = 0; xx < bitmap.getWidth(); xx++) {
                int argb = bitmap.getPixel(xx, yy);
                // The luminance weights sum to 1, so gray stays within 0..255; alpha is ignored.
                float gray = (((argb >> 16) & 0xff) * 0.2126f) + (((argb >> 8) & 0xff) * 0.7152f) + ((argb & 0xff) * 0.0722f);
                int out = gray >= threshold ? 0xffffffff : 0xff000000;
                bitmap.setPixel(xx, yy, out);
            }
        }
        return bitmap;
    }

    public AndroidPrinter(int lineWidth, int paperWidthMm, int lineSpacing, Typeface targetFont, boolean antiAlias, boolean extraBold) throws IOException {
        // The third argument is the resolution in dots per inch: 576 px across 80 mm paper give
        // round(182.88) = 183. The model suffix is lineWidth / 12, e.g. 48 for 576 px, matching the
        // 12 px width of the base font.
        super(lineWidth, lineSpacing, (int) Math.round(lineWidth * 25.4 / paperWidthMm), "Evdalin", String.format(Locale.ENGLISH, "%s/%d", Build.MODEL, lineWidth / 12), "1.0.0");
        // A null target font falls back to bold monospace.
        baseFont = targetFont != null ? targetFont : Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        this.antiAlias = antiAlias;
        this.extraBold = extraBold;
        // createFontMap reads baseFont and antiAlias, so both must be assigned before this call.
        fontMap = createFontMap();
    }

    /**
     * Returns this so it can be chained after construction; a null directory turns the file cache
     * off.
     */
    public AndroidPrinter enableNVBitmapCache(File cacheDir) {
        this.cacheDir = cacheDir;
        if (this.cacheDir != null) {
            this.cacheDir.mkdirs();
        }
        return this;
    }

    @Override
    protected void addReceiptLine(Line line) throws IOException {
        // Lines only accumulate here; nothing is drawn until generateReceiptBitmap runs.
        lines.add(line);
    }

    private File nvBitmapFile(int id) {
        // The runtime subclass name keeps subclasses that share a directory apart, e.g. id 3 maps
        // to "<SimpleName>-3.nv".
        return new File(cacheDir, this.getClass().getSimpleName() + "-" + id + ".nv");
    }

    @Override
    protected void storeNVBitmap(int id, GrayscaleBitmap bitmap) throws IOException {
        // The superclass copy is stored first; a failed file write is only logged, so printing
        // goes on.
        super.storeNVBitmap(id, bitmap);
        if (cacheDir != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(nvBitmapFile(id)))) {
                out.writeObject(bitmap);
            } catch (IOException e) {
                logger.warn("Failed to store cached NV bitmap: {}", e.getMessage());
            }
        }
    }

    @Override
    protected GrayscaleBitmap getNVBitmap(int id) throws IOException {
        GrayscaleBitmap bitmap = super.getNVBitmap(id);
        // The file is read only when the superclass has no bitmap for this id; a missing or
        // unreadable file is logged and null is returned.
        if (bitmap == null && cacheDir != null) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(nvBitmapFile(id)))) {
                bitmap = (GrayscaleBitmap) in.readObject();
                // Storing through super rather than this puts the bitmap back in memory without
                // rewriting the file it came from.
                super.storeNVBitmap(id, bitmap);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                logger.warn("Failed to read cached NV bitmap: {}", e.getMessage());
            }
        }
        return bitmap;
    }

    /**
     * The bitmap is defaultLineWidth wide; receiptHeight must cover every buffered line's
     * position.
     */
    protected Bitmap generateReceiptBitmap(int receiptHeight, Bitmap.Config fillConfig) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(defaultLineWidth, receiptHeight, fillConfig);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (Line line : lines) {
                canvas.save();
                if (line.upsideDown) {
                    // Rotating about the line's own centre keeps an upside-down line inside its
                    // band.
                    canvas.rotate(180, defaultLineWidth / 2, line.y + line.height / 2);
                }
                for (LineObject lo : line.objects) {
                    if (lo instanceof Text) {
                        Text text = (Text) lo;
                        float[] pos = null;
                        Paint fontPaint = getFont(text.properties.fontHeight, text.properties.scaleX, text.properties.scaleY);
                        // The attribute set is cloned so removing handled attributes leaves the
                        // Text unchanged; anything left over is logged as unsupported.
                        EnumSet<TextAttribute> attr = text.properties.attributes.clone();
                        if (attr.remove(TextAttribute.LIGATURE)) {
                            if (text.properties.charSpacing != 0) {
                                fontPaint.setLetterSpacing(text.properties.charSpacing);
                            } else if (text.properties.charSpacing != 0) {
                                logger.warn("Font ligature with non-zero char-spacing not supported in this Android version: {}", attr);
                            }
                            // With a ligature the run is drawn as one string, stretched
                            // horizontally so its measured width fills text.width().
                            fontPaint.setTextScaleX(fontPaint.getTextScaleX() * text.width() / fontPaint.measureText(text.text));
                        } else {
                            pos = new float[text.text.length() * 2];
                            // Otherwise each character gets its own x: text.x + width * i / len,
                            // e.g. width 120 and 10 characters give offsets 0, 12, 24 and so on,
                            // all on the baseline text.y.
                            for (int i = 0, x = text.x, len = text.text.length(); i < len; ++i, x = text.x + text.width() * (i) / len) {
                                pos[2 * i + 0] = x;
                                pos[2 * i + 1] = text.y;
                            }
                        }
                        if (attr.remove(TextAttribute.BOLD)) {
                            fontPaint.setFakeBoldText(true);
                        }
                        if (attr.remove(TextAttribute.ITALICS)) {
                            fontPaint.setTextSkewX(-0.25f);
                        }
                        if (attr.remove(TextAttribute.REVERSE)) {
                            // The rectangle's top is the baseline minus the ascent part; it is
                            // filled with the paint while still black, then the text is drawn
                            // white over it.
                            int ty = text.y - text.base();
                            canvas.drawRect(text.x, ty, text.x + text.width(), ty + text.height(), fontPaint);
                            fontPaint.setColor(Color.WHITE);
                        }
                        if (attr.remove(TextAttribute.UNDERLINE)) {
                            fontPaint.setUnderlineText(true);
                        }
                        if (!attr.isEmpty()) {
                            logger.warn("Unsupported text attributes: {}", attr);
                        }
                        if (pos == null) {
                            canvas.drawText(text.text, text.x, text.y, fontPaint);
                            // Extra bold draws the same text a second time one pixel lower to
                            // thicken strokes.
                            if (extraBold) {
                                canvas.drawText(text.text, text.x, text.y + 1, fontPaint);
                            }
                        } else {
                            canvas.drawPosText(text.text, pos, fontPaint);

                            if (extraBold) {
                                // Odd indices of pos hold y coordinates, so only those shift down
                                // by one pixel.
                                for (int i = 1; i < pos.length; i += 2) {
                                    pos[i] += 1;
                                }
                                canvas.drawPosText(text.text, pos, fontPaint);
                            }
                        }
                    } else if (lo instanceof Image) {
                        Image image = (Image) lo;
                        int[] pix = new int[image.bitmap.width * image.bitmap.height];
                        for (int i = 0; i < pix.length; ++i) {
                            // Pixel values are inverted, so 255 draws black and 0 draws white.
                            int color = 0xff - (image.bitmap.pixels[i] & 0xff);
                            pix[i] = Color.argb(255, color, color, color);
                        }
                        Bitmap b = Bitmap.createBitmap(pix, image.bitmap.width, image.bitmap.height, Bitmap.Config.RGB_565);
                        Paint p = new Paint();
                        p.setColor(Color.BLACK);
                        // image.y is the baseline, so the image's top edge sits at y minus its
                        // height.
                        canvas.drawBitmap(b, image.x, image.y - image.height(), p);
                    }
                }
                canvas.restore();
            }
        } finally {
            lines.clear();
        }
        return bitmap;
    }

    protected Paint getFont(int requestedFontHeight, int scaleX, int scaleY) {
        // Paints are keyed by pixel height, so the key is the requested height times the vertical
        // scale, e.g. 24 at scaleY 2 finds the 48 px paint; an unknown key falls back to 24.
        Paint p = fontMap.get(requestedFontHeight * scaleY);
        if (p == null) {
            logger.error("No font for size {}, x-scale {}, y-scale {}", requestedFontHeight, scaleX, scaleY);
            p = fontMap.get(24); // Fall back to default
        }
        // Copying keeps per-run changes such as color, bold or skew out of the shared map.
        p = new Paint(p);
        // Dividing by scaleY undoes the width the larger paint already has, e.g. the 48 px paint
        // has 24 px cells, and scaleX 1 over scaleY 2 halves them to 12 px.
        p.setTextScaleX(p.getTextScaleX() * scaleX / scaleY);
        p.setColor(Color.BLACK);
        return p;
    }

    protected Paint createPrinterFont() {
        Paint p = new Paint();
        p.setTypeface(baseFont);
        p.setAntiAlias(antiAlias);
        return p;

    }

    private Map<Integer, Paint> createFontMap() {
        Map<Integer, Paint> ret = new HashMap<>();
        // Heights 17 and 24 with cell widths 9 and 12, each multiplied by 1 to 8, give 16 keys
        // from 17 to 192; the two series never share a key.
        int[] baseHeights = {17, 24}; // Bitmap font pixel heights
        int[] baseScales = {9, 12};
        for (int base = 0; base < baseHeights.length; base++) {
            for (int i = 1; i <= 8; i++) {
                int fontHeight = baseHeights[base] * i;
                int scaleX = baseScales[base] * i;
                Paint f = createPrinterFont();
                f.setTextSize(fontHeight);
                // Scaling so that a full-block glyph measures exactly scaleX pixels fixes the cell
                // width, e.g. 12 px for the 24 px font.
                f.setTextScaleX(scaleX / f.measureText("\u2588"));
                ret.put(fontHeight, f);
            }
        }
        return ret;
    }
}
