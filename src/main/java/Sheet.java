/*
 * Draws a decoded image whole, as one grid cell, as one entry of a frame table, or as any
 * rectangle of it, through static Graphics and DirectGraphics references shared by every instance.
 * setGraphics or clipTo must run before any draw, since they set those references and record the
 * clip to restore. Each partial draw narrows the clip to the destination, offsets the whole image
 * so the wanted part lands inside it, then resets the recorded clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn through shared static graphics state. manipulation is handed on to DirectGraphics:
 * 0 draws plainly and FLIP_HORIZONTAL (8192) flips horizontally.
 */
public final class Sheet
{
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int manipulation;
    /**
     * Recorded by setGraphics; every partial draw resets the clip to this, so it must be
     * re-recorded whenever the caller changes the clip.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public final short width;
    public final short height;
    public Image image;
    /**
     * Four shorts per frame, read by drawFrame at index frame*4: source x, source y, width,
     * height.
     */
    public short[] frames;
    public short cellW;
    public short cellH;
    public short columns;
    
    public static final void setGraphics(final Graphics graphics) {
        Sheet.directGraphics = null;
        Sheet.graphics = graphics;
        if (Sheet.graphics != null) {
            Sheet.directGraphics = DirectUtils.getDirectGraphics(Sheet.graphics);
            Sheet.clipX = graphics.getClipX();
            Sheet.clipY = graphics.getClipY();
            Sheet.clipW = graphics.getClipWidth();
            Sheet.clipH = graphics.getClipHeight();
        }
    }
    
    /**
     * With b true the rectangle replaces the clip, otherwise it is intersected with the current
     * one; setGraphics then records the result for draws to restore.
     */
    public static final void clipTo(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        if (graphics != null) {
            if (b) {
            	graphics.setClip(n, n2, n3, n4);
            }
            else {
            	graphics.clipRect(n, n2, n3, n4);
            }
        }
        setGraphics(graphics);
    }
    
    public static final void setManipulation(final int manipulation) {
        Sheet.manipulation = manipulation;
    }
    
    public Sheet(final byte[] array) {
        try {
            this.image = Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {}
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
    }
    
    /**
     * Cell size uses integer division, so a 100-pixel width over 3 columns gives 33-pixel cells;
     * zero for either count throws ArithmeticException.
     */
    public final void setGrid(final int n, final int n2) {
        this.columns = (short)n;
        this.cellW = (short)(this.width / n);
        this.cellH = (short)(this.height / n2);
    }
    
    public final void draw(final int n, final int n2) {
        // Anchor 20 is TOP|LEFT; manipulation passes through unchanged here, while the other draws
        // only test it for zero.
        Sheet.directGraphics.drawImage(this.image, n, n2, 20, Sheet.manipulation);
    }
    
    public final void drawCell(final int n, final int n2, final int n3) {
        Sheet.graphics.clipRect(n, n2, this.cellW, this.cellH);
        // With columns 4, 16-pixel cells and width 64, index 6 is column 2, row 1: unflipped the
        // image goes at (n-32, n2-16); flipped, that column starts at 64-48 = 16, so x is n-16.
        if (Sheet.manipulation == 0) {
            Sheet.graphics.drawImage(this.image, n - this.cellW * (n3 % this.columns), n2 - this.cellH * (n3 / this.columns), 20);
        }
        else {
        	// mirrored horizontally, so the column is counted from the right edge of the image
        	Sheet.directGraphics.drawImage(this.image, n - this.width + this.cellW * (n3 % this.columns + 1), n2 - this.cellH * (n3 / this.columns), 20, DirectGraphics.FLIP_HORIZONTAL);
        }
        Sheet.graphics.setClip(Sheet.clipX, Sheet.clipY, Sheet.clipW, Sheet.clipH);
    }
    
    public final void drawFrame(final int n, final int n2, final int n3) {
        final int n4 = n3 << 2;
        Sheet.graphics.clipRect(n, n2, this.frames[n4 + 2], this.frames[n4 + 3]);
        if (Sheet.manipulation == 0) {
        	Sheet.graphics.drawImage(this.image, n - this.frames[n4], n2 - this.frames[n4 + 1], 20);
        }
        else {
        	// Flipped, a frame at x 10 and width 20 in a 64-pixel image starts at 64-10-20 = 34.
        	Sheet.directGraphics.drawImage(this.image, n - (this.width - this.frames[n4] - this.frames[n4 + 2]), n2 - this.frames[n4 + 1], 20, DirectGraphics.FLIP_HORIZONTAL);
        }
        Sheet.graphics.setClip(Sheet.clipX, Sheet.clipY, Sheet.clipW, Sheet.clipH);
    }
    
    public final void drawRegion(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        Sheet.graphics.clipRect(n, n2, n5, n6);
        if (Sheet.manipulation == 0) {
        	Sheet.graphics.drawImage(this.image, n - n3, n2 - n4, 20);
        }
        else {
        	// Same mirroring as drawFrame, with n3, n4 as source x, y and n5, n6 as size.
        	Sheet.directGraphics.drawImage(this.image, n - (this.width - n5 - n3), n2 - n4, 20, DirectGraphics.FLIP_HORIZONTAL);
        }
        Sheet.graphics.setClip(Sheet.clipX, Sheet.clipY, Sheet.clipW, Sheet.clipH);
    }
    
    static {
    	Sheet.manipulation = 0;
    }
}
