/*
 * A canvas that loads every frame of an image stream into full-size images and paints the current
 * one at its top left. A GIF frame may cover only part of the picture, so each stored frame is the
 * previous one with the new part drawn over it. Display timers advance the frames, and a load
 * counter stops the timers of an earlier image. Frames are disposed when a new image is set and
 * when the canvas is disposed.
 */
package com.evvania.katalon.composer.components.impl.control;

import java.io.InputStream;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows an image read from a stream; an animated GIF plays its frames in a loop.
 */
public class GifCLabel extends Canvas {

    private Image[] frames = new Image[0];

    private int[] delays = new int[0];

    /**
     * Index of the frame being painted; nextFrame's modulo keeps it below frames.length.
     */
    private int frame;

    /**
     * Rises on each setGifImage; a timer chain goes on only while its captured value still equals
     * this.
     */
    private int animation;

    public GifCLabel(Composite parent, int style) {
        super(parent, style);
        addPaintListener(e -> {
            // Guards the empty state before any image is set.
            if (frame < frames.length) {
                e.gc.drawImage(frames[frame], 0, 0);
            }
        });
        addDisposeListener(e -> disposeFrames());
    }

    /**
     * Shows the image of the stream in place of the current one. The stream is read, not closed.
     */
    public void setGifImage(InputStream stream) {
        ImageLoader loader = new ImageLoader();
        ImageData[] data = loader.load(stream);
        disposeFrames();
        frames = new Image[data.length];
        delays = new int[data.length];
        // The previously composed frame, drawn as the base of the next.
        Image canvas = null;
        for (int i = 0; i < data.length; i++) {
            // Frames of a GIF may cover only part of the logical screen; each is drawn over the previous one.
            Image frameImage = new Image(getDisplay(), Math.max(loader.logicalScreenWidth, data[i].width),
                    Math.max(loader.logicalScreenHeight, data[i].height));
            GC gc = new GC(frameImage);
            gc.setBackground(getBackground());
            gc.fillRectangle(frameImage.getBounds());
            if (canvas != null) {
                gc.drawImage(canvas, 0, 0);
            }
            Image part = new Image(getDisplay(), data[i]);
            // The part is drawn at its offset within the logical screen, over the copy of the
            // previous frame.
            gc.drawImage(part, data[i].x, data[i].y);
            gc.dispose();
            // Only the temporary part image is freed; the composed frame is kept for painting and
            // as the next base.
            part.dispose();
            frames[i] = frameImage;
            // GIF delays are in hundredths of a second: 5 gives 50 ms, while 0 or 2 is raised to
            // the 50 ms floor.
            delays[i] = Math.max(data[i].delayTime * 10, 50);
            canvas = frameImage;
        }
        frame = 0;
        // The new value makes any timer still scheduled for the previous image return at its next
        // tick.
        int current = ++animation;
        // A single frame is painted once and no timer starts.
        if (frames.length > 1) {
            getDisplay().timerExec(delays[0], () -> nextFrame(current));
        }
        requestLayout();
        redraw();
    }

    private void nextFrame(int current) {
        // Ends the chain after disposal, or once another image has been set.
        if (isDisposed() || current != animation) {
            return;
        }
        frame = (frame + 1) % frames.length;
        redraw();
        getDisplay().timerExec(delays[frame], () -> nextFrame(current));
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        if (frames.length == 0) {
            return super.computeSize(wHint, hHint, changed);
        }
        // The preferred size is the first frame's size, whatever the hints.
        return new Point(frames[0].getBounds().width, frames[0].getBounds().height);
    }

    private void disposeFrames() {
        for (Image image : frames) {
            image.dispose();
        }
    }
}
