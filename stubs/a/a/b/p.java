// Stand-in for the phone platform's Graphics: draws on a q image with java.awt, pixel-exact, no antialiasing.
package a.a.b;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class p
{
    private final Graphics2D g;
    private int tx;
    private int ty;
    // the clip, in surface coordinates
    private int cx;
    private int cy;
    private int cw;
    private int ch;
    private int color;

    public p(q image)
    {
        g = image.image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(Color.BLACK);
        cw = image.getWidth();
        ch = image.getHeight();
        g.setClip(0, 0, cw, ch);
    }

    public int ex()
    {
        return tx;
    }

    public int ey()
    {
        return ty;
    }

    public void translate(int x, int y)
    {
        tx += x;
        ty += y;
        g.translate(x, y);
    }

    public int eB()
    {
        return cx - tx;
    }

    public int eC()
    {
        return cy - ty;
    }

    public int eA()
    {
        return cw;
    }

    public int ez()
    {
        return ch;
    }

    // setClip
    public void s(int x, int y, int w, int h)
    {
        cx = x + tx;
        cy = y + ty;
        cw = w;
        ch = h;
        g.setClip(x, y, w, h);
    }

    // clipRect: intersect with the clip
    public void t(int x, int y, int w, int h)
    {
        int left = Math.max(cx, x + tx);
        int top = Math.max(cy, y + ty);
        int right = Math.min(cx + cw, x + tx + w);
        int bottom = Math.min(cy + ch, y + ty + h);
        s(left - tx, top - ty, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int rgb)
    {
        color = rgb & 0xffffff;
        g.setColor(new Color(color));
    }

    // drawLine, both end points included
    public void p(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    // fillRect: w x h pixels
    public void q(int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    // drawRect: the outline covers (w + 1) x (h + 1) pixels
    public void r(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    // fillTriangle
    public void g(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    // fillArc
    public void e(int x, int y, int w, int h, int start, int arc)
    {
        g.fillArc(x, y, w, h, start, arc);
    }

    // drawArc
    public void f(int x, int y, int w, int h, int start, int arc)
    {
        g.drawArc(x, y, w, h, start, arc);
    }

    // drawRoundRect
    public void i(int x, int y, int w, int h, int arcW, int arcH)
    {
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    // drawRGB: pixel (x + i, y + j) is argb[off + j * scan + i]; without alpha the pixels are opaque
    public void a(int[] argb, int off, int scan, int x, int y, int w, int h, boolean alpha)
    {
        if(w <= 0 || h <= 0)
            return;
        g.drawImage(q.b(argb, off, scan, w, h, alpha).image, x, y, null);
    }

    // drawImage; anchor bits: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32 (0 and LEFT | TOP = 20: top-left)
    public void a(q img, int x, int y, int anchor)
    {
        g.drawImage(img.image, anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor), null);
    }

    // drawRegion: the region w x h at (sx, sy), transformed, then anchored
    public void a(q img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        int[] src = new int[w * h];
        img.a(src, 0, w, sx, sy, w, h);
        // codes 4..7 turn the region a quarter, swapping its width and height
        int dw = (transform & 4) != 0 ? h : w;
        int dh = (transform & 4) != 0 ? w : h;
        int[] dst = new int[w * h];
        for(int dy = 0; dy < dh; dy++)
        {
            for(int dx = 0; dx < dw; dx++)
            {
                int ux;
                int uy;
                switch(transform)
                {
                case 1: // mirror, rotated 180: upside down
                    ux = dx;
                    uy = h - 1 - dy;
                    break;
                case 2: // mirror
                    ux = w - 1 - dx;
                    uy = dy;
                    break;
                case 3: // rotated 180
                    ux = w - 1 - dx;
                    uy = h - 1 - dy;
                    break;
                case 4: // mirror, rotated 270
                    ux = dy;
                    uy = dx;
                    break;
                case 5: // rotated 90 clockwise
                    ux = dy;
                    uy = h - 1 - dx;
                    break;
                case 6: // rotated 270 clockwise
                    ux = w - 1 - dy;
                    uy = dx;
                    break;
                case 7: // mirror, rotated 90
                    ux = w - 1 - dy;
                    uy = h - 1 - dx;
                    break;
                // A transform outside 0..7 is drawn unchanged; the platform throws
                // IllegalArgumentException.
                default:
                    ux = dx;
                    uy = dy;
                    break;
                }
                dst[dy * dw + dx] = src[uy * w + ux];
            }
        }
        a(dst, 0, dw, anchorX(x, dw, anchor), anchorY(y, dh, anchor), dw, dh, true);
    }

    private static int anchorX(int x, int w, int anchor)
    {
        // Bad anchors are not rejected here; the platform throws IllegalArgumentException for
        // them.
        if((anchor & 1) != 0)
            return x - w / 2;
        if((anchor & 8) != 0)
            return x - w;
        return x;
    }

    private static int anchorY(int y, int h, int anchor)
    {
        if((anchor & 2) != 0)
            return y - h / 2;
        if((anchor & 32) != 0)
            return y - h;
        return y;
    }
}
