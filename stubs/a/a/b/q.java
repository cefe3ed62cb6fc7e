// Stand-in for the phone platform's Image: ARGB pixels held in a java.awt BufferedImage.
package a.a.b;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

public class q
{
    final BufferedImage image;

    private q(int w, int h)
    {
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    // the pixel array behind the image, row by row
    int[] pixels()
    {
        return ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
    }

    // createImage: a mutable image, opaque white
    public static q a(int w, int h)
    {
        q img = new q(w, h);
        Arrays.fill(img.pixels(), 0xffffffff);
        return img;
    }

    // createRGBImage: without alpha every pixel is opaque
    public static q b(int[] argb, int w, int h, boolean alpha)
    {
        return b(argb, 0, w, w, h, alpha);
    }

    // the same from the w x h pixels at argb[off + row * scan + column]
    static q b(int[] argb, int off, int scan, int w, int h, boolean alpha)
    {
        q img = new q(w, h);
        int[] px = img.pixels();
        for(int j = 0; j < h; j++)
        {
            for(int i = 0; i < w; i++)
            {
                int c = argb[off + j * scan + i];
                px[j * w + i] = alpha ? c : c | 0xff000000;
            }
        }
        return img;
    }

    // getRGB: out[off + row * scan + column]
    public void a(int[] out, int off, int scan, int x, int y, int w, int h)
    {
        image.getRGB(x, y, w, h, out, off, scan);
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public p getGraphics()
    {
        // Works on any image here; the platform throws IllegalStateException for immutable ones.
        return new p(this);
    }
}
