import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn through shared static graphics state. anchor is passed as the DirectGraphics
 * manipulation: 0 draws plainly and 8192 flips horizontally.
 */
public final class d
{
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int anchor;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public final short width;
    public final short height;
    public Image image;
    public short[] frames;
    public short cellW;
    public short cellH;
    public short columns;
    
    /**
     * Caches the current clip so that each draw can restore it after narrowing. A null graphics
     * leaves the old clip values in place.
     */
    public static final void setGraphics(final Graphics graphics) {
        d.directGraphics = null;
        d.graphics = graphics;
        if (d.graphics != null) {
            d.directGraphics = DirectUtils.getDirectGraphics(d.graphics);
            d.clipX = graphics.getClipX();
            d.clipY = graphics.getClipY();
            d.clipW = graphics.getClipWidth();
            d.clipH = graphics.getClipHeight();
        }
    }
    
    /**
     * A b of true replaces the clip and false intersects with it. Either way the result becomes
     * the clip that later draws restore.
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
    
    public static final void setAnchor(final int anchor) {
        d.anchor = anchor;
    }
    
    /**
     * array must hold a decodable image. A decode failure is swallowed, so image stays null and
     * the size lookups then throw.
     */
    public d(final byte[] array) {
        try {
            this.image = Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {}
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
    }
    
    /**
     * Integer division drops leftover pixels: a width of 100 over 3 columns gives a cellW of 33.
     * n2 must not be 0.
     */
    public final void setGrid(final int n, final int n2) {
        this.columns = (short)n;
        this.cellW = (short)(this.width / n);
        this.cellH = (short)(this.height / n2);
    }
    
    public final void draw(final int n, final int n2) {
        // 20 is TOP | LEFT.
        d.directGraphics.drawImage(this.image, n, n2, 20, d.anchor);
    }
    
    /**
     * Cells are row-major. With 4 columns, cell 6 is column 2, row 1, or column 1 when mirrored.
     */
    public final void drawCell(final int n, final int n2, final int n3) {
        d.graphics.clipRect(n, n2, this.cellW, this.cellH);
        if (d.anchor == 0) {
            d.graphics.drawImage(this.image, n - this.cellW * (n3 % this.columns), n2 - this.cellH * (n3 / this.columns), 20);
        }
        else {
        	// mirrored horizontally, so the column is counted from the right edge of the image
        	d.directGraphics.drawImage(this.image, n - this.width + this.cellW * (n3 % this.columns + 1), n2 - this.cellH * (n3 / this.columns), 20, 8192);
        }
        d.graphics.setClip(d.clipX, d.clipY, d.clipW, d.clipH);
    }
    
    /**
     * frames holds four shorts per frame: source x, y, width and height.
     */
    public final void drawFrame(final int n, final int n2, final int n3) {
        final int n4 = n3 << 2;
        d.graphics.clipRect(n, n2, this.frames[n4 + 2], this.frames[n4 + 3]);
        if (d.anchor == 0) {
        	d.graphics.drawImage(this.image, n - this.frames[n4], n2 - this.frames[n4 + 1], 20);
        }
        else {
        	// Flipping mirrors the source x to width - x - w.
        	d.directGraphics.drawImage(this.image, n - (this.width - this.frames[n4] - this.frames[n4 + 2]), n2 - this.frames[n4 + 1], 20, 8192);
        }
        d.graphics.setClip(d.clipX, d.clipY, d.clipW, d.clipH);
    }
    
    public final void drawRegion(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        d.graphics.clipRect(n, n2, n5, n6);
        if (d.anchor == 0) {
        	d.graphics.drawImage(this.image, n - n3, n2 - n4, 20);
        }
        else {
        	d.directGraphics.drawImage(this.image, n - (this.width - n5 - n3), n2 - n4, 20, 8192);
        }
        d.graphics.setClip(d.clipX, d.clipY, d.clipW, d.clipH);
    }
    
    static {
    	d.anchor = 0;
    }
}
