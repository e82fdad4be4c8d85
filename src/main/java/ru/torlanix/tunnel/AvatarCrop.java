/*
 * Lets the user pan and pinch-zoom an image inside a circular frame, then renders the framed
 * square to a 512-pixel bitmap. read decodes a content URI with a size cap and applies EXIF
 * orientation on the BitmapFactory path. The view keeps a zoom and a pan offset measured in
 * fractions of the frame side. frame clamps that offset so the image always covers the square and
 * computes the destination rectangle. onDraw and crop both go through frame, so the preview and
 * the output share one placement rule.
 */
package ru.torlanix.tunnel;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.IntConsumer;

final class AvatarCrop extends View {
    /**
     * Target cap in pixels for the longer side of the decoded image.
     */
    private static final int INPUT_SIZE = 1536;
    private static final int OUTPUT_SIZE = 512;

    private final Bitmap source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF image = new RectF();
    private final Path circle = new Path();
    private final ScaleGestureDetector pinch;
    private float zoom = 1f;
    /**
     * moveX and moveY are offsets of the image centre in units of the frame side, so the same pan
     * applies at the on-screen size and at OUTPUT_SIZE.
     */
    private float moveX;
    private float moveY;
    /**
     * Last pointer position, used to turn move events into drag deltas.
     */
    private float lastX;
    private float lastY;
    /**
     * Receives the zoom as an integer percent in 100..400 whenever setZoom runs; may be null.
     */
    IntConsumer onZoomChanged;

    AvatarCrop(Context context, Bitmap source) {
        super(context);
        this.source = source;
        setContentDescription("Предпросмотр кадрирования аватара");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    static Bitmap read(ContentResolver resolver, Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, the decode is scaled so the longer side is at most 1536 pixels;
            // for example, 4000x3000 becomes 1536x1152. Smaller images keep their size.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri), (decoder, info, source) -> {
                Size size = info.getSize();
                int max = Math.max(size.getWidth(), size.getHeight());
                if (max > INPUT_SIZE) {
                    float factor = INPUT_SIZE / (float) max;
                    decoder.setTargetSize(Math.max(1, Math.round(size.getWidth() * factor)),
                            Math.max(1, Math.round(size.getHeight() * factor)));
                }
                // Hardware bitmaps cannot be drawn onto a software Canvas such as the one crop
                // creates, so a software allocation is requested.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most 3072. For an
        // 8000-pixel side, 8000 and 4000 are too large, so 2000 at sample size 4 is used.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > INPUT_SIZE * 2)
            options.inSampleSize *= 2;
        Bitmap source;
        try (InputStream stream = resolver.openInputStream(uri)) {
            source = BitmapFactory.decodeStream(stream, null, options);
        }
        if (source == null) throw new IOException();

        int orientation;
        // The stream is opened a third time for EXIF. If the tag cannot be read, the bitmap is
        // returned unrotated.
        try (InputStream stream = resolver.openInputStream(uri)) {
            orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | IllegalArgumentException ignored) {
            return source;
        }
        Matrix transform = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1, -1);
            // Transpose and transverse are a rotation followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> { transform.setRotate(90); transform.postScale(-1, 1); }
            case ExifInterface.ORIENTATION_TRANSVERSE -> { transform.setRotate(270); transform.postScale(-1, 1); }
            // Normal or unrecognised orientations need no transform.
            default -> { return source; }
        }
        Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                transform, true);
        // createBitmap can return the same object when no change is needed, so the source is
        // recycled only when a new bitmap was made.
        if (oriented != source) source.recycle();
        return oriented;
    }

    void setZoom(float value) {
        // Zoom is kept within 1x to 4x. Offsets are scaled by the zoom ratio because the image
        // grows about its centre, which keeps the same image point under the frame centre: at zoom
        // 1 to 2, an offset of 0.1 becomes 0.2.
        float clamped = Math.max(1f, Math.min(4f, value));
        moveX *= clamped / zoom;
        moveY *= clamped / zoom;
        zoom = clamped;
        IntConsumer listener = onZoomChanged;
        if (listener != null) listener.accept(Math.round(zoom * 100));
        invalidate();
    }

    private void frame(float size, float left, float top) {
        // At zoom 1 the shorter image side exactly fills the frame. For example, a 1536x1152
        // source in a 500-pixel frame gets a scale of 500/1152, giving a width of about 667.
        float scale = size / Math.min(source.getWidth(), source.getHeight()) * zoom;
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        float halfSize = size / 2;
        // The allowed shift is half the overflow beyond the frame. With a width of 667 and a size
        // of 500, maxX is about 83, so moveX is clamped to about ±0.167 and the image edge never
        // enters the circle.
        float maxX = Math.max(0, width / 2 - halfSize);
        float maxY = Math.max(0, height / 2 - halfSize);
        moveX = Math.max(-maxX / size, Math.min(maxX / size, moveX));
        moveY = Math.max(-maxY / size, Math.min(maxY / size, moveY));
        float centerX = left + halfSize + moveX * size;
        float centerY = top + halfSize + moveY * size;
        image.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }

    private float side() {
        // The frame side is 92% of the view's shorter dimension.
        return Math.min(getWidth(), getHeight()) * 0.92f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = side();
        float left = getWidth() / 2f - size / 2;
        float top = getHeight() / 2f - size / 2;
        // Before layout the size is 0, so nothing is drawn and frame is not called.
        if (size <= 0) return;
        frame(size, left, top);
        circle.rewind();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, size / 2, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        canvas.drawColor(0xFF191526);
        canvas.drawBitmap(source, null, image, paint);
        canvas.restore();
        // The same paint draws the bitmap here and in crop, so its style is returned to FILL after
        // the outline stroke.
        paint.setColor(0xFFD8BDFD);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        int action = event.getActionMasked();
        // Stops a scrolling parent from taking over drags that start on this view.
        if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !pinch.isInProgress() && side() > 0) {
            moveX += (event.getX() - lastX) / side();
            moveY += (event.getY() - lastY) / side();
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) performClick();
        // When the first pointer lifts, pointer 1 is the one that stays down. Recording its
        // position prevents a jump on the next move.
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Reuses the current zoom and offset with a 512-pixel frame at the origin, producing a square
     * output without a circular mask. frame also re-clamps the offset as a side effect.
     */
    Bitmap crop() {
        Bitmap bitmap = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888);
        frame(OUTPUT_SIZE, 0, 0);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF191526);
        canvas.drawBitmap(source, null, image, paint);
        return bitmap;
    }

    /**
     * Draws the bitmap stretched over the circle's bounding square, clipped to the circle. It
     * turns on bitmap filtering on the caller's paint and leaves it on.
     */
    static void drawCircle(Canvas canvas, Bitmap bitmap, float cx, float cy, float radius, Paint paint) {
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, new RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);
        canvas.restore();
    }
}
