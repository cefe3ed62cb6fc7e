package com.solsatra.android.GAND.GloftTDKM.S800x480;

import a.a.b.p;
import a.a.b.q;

public final class SpriteSheet
{
//--------------------------------------------------------------------------
//  格式标志常量
//--------------------------------------------------------------------------
    private static final int FMT_WIDE_COORDS      = 0x0400;   // 16 位坐标
    private static final int FMT_WIDE_IDX         = 0x100000; // 16 位索引

//--------------------------------------------------------------------------
//  文本与渲染的全局状态
//--------------------------------------------------------------------------
    private static int savedLayer;
    public static int textWidth;
    public static int textHeight;
    private static short[] lineBreaks;
    private static char[] numberChars;
    public static int[] targetPixels;
    static int savedClipWidth;
    static int savedClipHeight;
    static int renderMode;
    public static int clipX;
    static int[] scratchPixels;
    private static byte[] scratchBytes;
    static int[] scratchPixels2;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int measureMode;
    static int screenWidth;
    static int screenHeight;

//--------------------------------------------------------------------------
//  变换表
//--------------------------------------------------------------------------
    private static int[] hostTransform;
    private static int[] transformFlipX;
    private static int[] transformFlipY;
    private static int[] transformRot90;

    private static int[] frameBounds;
    private static boolean dirtyFlag;
    private static char separatorChar;

//--------------------------------------------------------------------------
//  排版状态
//--------------------------------------------------------------------------
    private int ascent;     // 基线偏移
    private int lineHeight; // 行高
    private int lineGap;    // 行间距
    private int spaceWidth; // 空格宽度
    private short[][] glyphTable;
    private short glyphCount;
    private int paletteIndex;
    private int formatFlags;

//--------------------------------------------------------------------------
//  动画单元数据
//--------------------------------------------------------------------------
    private byte[] cellSourceBytes;
    private short[] cellSourceShorts;
    private byte[] cellMisc;
    private short[] cellDx;
    private short[] cellDy;
    private byte[] cellFlipBits;

//--------------------------------------------------------------------------
//  调色板/像素数据
//--------------------------------------------------------------------------
    private short[][] paletteMaps;
    private byte[] pixelData;
    private int[] pixelOffsets;
    private int[][] palettes;
    private int layerCount;
    private int paletteSize;
    private int currentLayer;
    private boolean hasAlpha;
    private boolean hasPartialAlpha;
    private int stateFlags;
    private short compressionType;
    private int indexMask;
    private int indexShift;
    private int frameCount;             // 帧/单元源的数量

//--------------------------------------------------------------------------
//  帧尺寸与形状数据
//--------------------------------------------------------------------------
    private short[] frameOffsetXs;
    private short[] frameOffsetYs;
    private short[] frameWidths;
    private short[] frameHeights;
    private short[] shapeData;
    private short[] shapeIndex;

//--------------------------------------------------------------------------
//  单元计数与包围盒
//--------------------------------------------------------------------------
    private byte[] cellCountBytes;
    private short[] cellCountShorts;
    private short[] cellStart;
    private byte[] cellRects;
    private short[] cellRectsShort;
    private byte[] frameRects;
    private short[] frameRectsShort;
    private short[] frameStart;

//--------------------------------------------------------------------------
//  单元位图引用
//--------------------------------------------------------------------------
    private byte[] cellImages;
    private short[] cellImagesShort;
    private byte[] cellFlags;
    private short[] cellOffsetXs;
    private short[] cellOffsetYs;
    private byte[] cellLayers;
    private byte[] frameTypeCodes;
    private short[] frameCellIndex;

//--------------------------------------------------------------------------
//  解码缓存
//--------------------------------------------------------------------------
    private int[][][] cachedPixels;
    private q[][] cachedImages;
    private byte[][] cachedIndices;

//--------------------------------------------------------------------------
//  逐帧标志/颜色
//--------------------------------------------------------------------------
    private byte[] frameTypes;
    private byte[] tileFlags;
    private int[] cellColors;

    private int cachedFrame = -1;
    private int cachedLayer = -1;
    private boolean underlineFlag = false;
    private boolean boldFlag = false;
    private int scalePercent = -1;
    private int cachedCount = -1;

    static
    {
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        measureMode = 0;
        screenWidth = 800;
        screenHeight = 480;
        hostTransform = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        transformFlipX = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        transformFlipY = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        transformRot90 = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        frameBounds = new int[4];
        dirtyFlag = true;
        separatorChar = '|';
    }

    private void ensureFrameTypes(int count)
    {
        if (frameTypes == null)
        {
            frameTypes = new byte[count];
            for (int i = 0; i < count; i++) frameTypes[i] = 0;
        }
        if (cellColors == null)
        {
            cellColors = new int[count];
        }
    }

    private int getSpaceWidth()
    {
        return scalePercent >= 0 ? (spaceWidth * scalePercent) >> 8 : spaceWidth;
    }

    private int getCellCount(int frame)
    {
        return (formatFlags & 0x800) != 0 ? cellCountShorts[frame] : cellCountBytes[frame] & 0xFF;
    }

    private int getFrameType(int frame)
    {
        return frameTypes != null ? frameTypes[frame] : 0;
    }

    private int getFrameWidth(int i)
    {
        return frameWidths[i] & 0xFFFF;
    }

    private int getFrameHeight(int i)
    {
        return frameHeights[i] & 0xFFFF;
    }

    private int lookupShape(int frame)
    {
        if (shapeIndex != null)
        {
            for (int i = 0; i < shapeIndex.length; i += 2)
            {
                if (shapeIndex[i] == frame)
                {
                    return shapeIndex[i + 1];
                }
            }
        }
        return -1;
    }

    // 把一帧解码成 ARGB 像素，写入共享缓冲区
    private int[] decodeFrame(int frame)
    {
        boolean decoded = false;
        if (pixelOffsets != null && pixelData != null)
        {
            byte[] src = pixelData;
            int pos = getPixelOffset(frame);
            int total = getFrameWidth(frame) * getFrameHeight(frame);
            if (scratchPixels == null)
            {
                scratchPixels = new int[50000];
            }
            if (palettes != null)
            {
                int[] palette = palettes[currentLayer];
                if (palette != null)
                {
                    int di = 0;
                    if (compressionType == 25840)
                    {
                        while (di < total)
                        {
                            int dat = src[pos++] & 0xFF;
                            int pixel = palette[indexMask & dat];
                            int count = dat >> indexShift;
                            while (count-- >= 0) scratchPixels[di++] = pixel;
                        }
                    }
                    else if (compressionType == 10225)
                    {
                        while (di < total)
                        {
                            int count = src[pos++] & 0xFF;
                            if (count > 127)
                            {
                                int pixel = palette[src[pos++] & 0xFF];
                                int n = count - 128;
                                while (n-- > 0) scratchPixels[di++] = pixel;
                                continue;
                            }
                            scratchPixels[di++] = palette[count];
                        }
                    }
                    else if (compressionType == 22258)
                    {
                        pos--;
                        di = -1;
                        int last = total - 1;
                        while (di < last)
                        {
                            pos++;
                            int count = src[pos];
                            if (count < 0)
                            {
                                count += 128;
                                do
                                {
                                    di++;
                                    pos++;
                                    scratchPixels[di] = palette[src[pos] & 0xFF];
                                }
                                while (--count > 0);
                                continue;
                            }
                            pos++;
                            int pixel = palette[src[pos] & 0xFF];
                            do
                            {
                                di++;
                                scratchPixels[di] = pixel;
                            }
                            while (--count > 0);
                        }
                    }
                    else if (compressionType == 5632)
                    {
                        int n = ((total & 1) == 0 ? 0 : 2) + total >> 1;
                        while (--n >= 0)
                        {
                            byte b = src[pos];
                            scratchPixels[di++] = palette[b >> 4 & 0xF];
                            scratchPixels[di++] = palette[b & 0xF];
                            pos++;
                        }
                    }
                    else if (compressionType == 1024)
                    {
                        int n = ((total & 3) == 0 ? 0 : 4) + total >> 2;
                        while (--n >= 0)
                        {
                            byte b = src[pos++];
                            scratchPixels[di++] = palette[b >> 6 & 3];
                            scratchPixels[di++] = palette[b >> 4 & 3];
                            scratchPixels[di++] = palette[b >> 2 & 3];
                            scratchPixels[di++] = palette[b & 3];
                        }
                    }
                    else if (compressionType == 512)
                    {
                        int n = ((total & 7) == 0 ? 0 : 8) + total >> 3;
                        while (--n >= 0)
                        {
                            byte b = src[pos++];
                            scratchPixels[di++] = palette[b >> 7 & 1];
                            scratchPixels[di++] = palette[b >> 6 & 1];
                            scratchPixels[di++] = palette[b >> 5 & 1];
                            scratchPixels[di++] = palette[b >> 4 & 1];
                            scratchPixels[di++] = palette[b >> 3 & 1];
                            scratchPixels[di++] = palette[b >> 2 & 1];
                            scratchPixels[di++] = palette[b >> 1 & 1];
                            scratchPixels[di++] = palette[b & 1];
                        }
                    }
                    else if (compressionType == 22018)
                    {
                        while (--total >= 0)
                        {
                            scratchPixels[di] = palette[src[pos] & 0xFF];
                            di++;
                            pos++;
                        }
                    }
                    else if (compressionType == -23198)
                    {
                        // 每像素：alpha 字节 + 调色板索引
                        for (int n = total; --n >= 0; )
                        {
                            int a = (src[pos++] & 0xFF) << 24;
                            scratchPixels[di] = palette[src[pos++] & 0xFF] & 0xFFFFFF | a;
                            di++;
                        }
                    }
                    else if (compressionType == -23978)
                    {
                        // 先解 RLE 颜色，再解 RLE alpha
                        int ci = 0;
                        while (ci < total)
                        {
                            int count = src[pos++] & 0xFF;
                            if (count > 127)
                            {
                                count -= 128;
                                while (count-- > 0) scratchPixels[ci++] = palette[src[pos++] & 0xFF];
                            }
                            else
                            {
                                int pixel = palette[src[pos++] & 0xFF];
                                while (count-- > 0) scratchPixels[ci++] = pixel;
                            }
                        }
                        while (di < total)
                        {
                            int a = src[pos++] & 0xFF;
                            if (a == 254)
                            {
                                int count = src[pos++] & 0xFF;
                                int runAlpha = src[pos++] & 0xFF;
                                while (count-- > 0)
                                {
                                    scratchPixels[di] = runAlpha << 24 | scratchPixels[di] & 0xFFFFFF;
                                    di++;
                                }
                                continue;
                            }
                            scratchPixels[di] = a << 24 | scratchPixels[di] & 0xFFFFFF;
                            di++;
                        }
                    }
                    decoded = true;
                }
            }
            if (decoded)
            {
                return scratchPixels;
            }
        }
        return null;
    }

//--------------------------------------------------------------------------
//  字符代码处理
//--------------------------------------------------------------------------
    private int getGlyphFrame(int code)
    {
        short glyph = 0;
        if (glyphTable != null)
        {
            int index = code % glyphCount;
            if (glyphTable[index][0] == code)
            {
                glyph = glyphTable[index][1];
            }
            else
            {
                int length = glyphTable[index].length;
                int scanx = 2;
                while (scanx < length && glyphTable[index][scanx] != code)
                {
                    scanx += 2;
                }
                if (scanx >= length)
                {
                    glyph = 1;
                }
                else
                {
                    glyph = glyphTable[index][scanx + 1];
                }
            }
        }
        return glyph;
    }

    // 获取缩放后的字符宽度
    private final int getScaledCharWidth(int glyph)
    {
        return scalePercent >= 0 ? (getCellOffsetX(glyph, 0) * scalePercent) >> 8 : getCellOffsetX(glyph, 0); // 如果有缩放比例，应用后返回，否则返回原宽度
    }

    private static final int getLineEnd(short[] result, int lineIndex)
    {
        // 换行结构每行占3个short：结束索引、宽度、格式
        return result[(lineIndex * 3) + 1];
    }

    private static final int getLineWidth(short[] lineInfo, int lineIndex)
    {
        return lineInfo[(lineIndex * 3) + 2];
    }

    private void drawText(p g, String s, int x, int y, int anchor, boolean restoreLayer)
    {
        drawTextChars(g, s, null, x, y, anchor, restoreLayer);
    }

    private void drawTextChars(p g, String s, char[] chars, int x, int y, int anchor, boolean restoreLayer)
    {
        if (s == null && chars == null) return;
        int py;
        if (scalePercent >= 0)
        {
            py = y + (ascent * scalePercent >> 8);
        }
        else
        {
            py = y + ascent;
        }
        boolean useString = s != null;
        measureText(s, chars);
        if ((anchor & 0x2B) != 0)
        {
            if ((anchor & 8) != 0) // 右对齐
            {
                x -= textWidth;
            }
            else if ((anchor & 1) != 0) // 水平居中
            {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) // 底对齐
            {
                py -= textHeight;
            }
            else if ((anchor & 2) != 0) // 垂直居中
            {
                py -= textHeight >> 1;
            }
        }
        if (restoreLayer)
        {
            savedLayer = currentLayer;
        }
        int si = textStart >= 0 ? textStart : 0;
        int end;
        if (useString)
        {
            end = textEnd >= 0 ? textEnd : s.length();
        }
        else
        {
            end = textEnd >= 0 ? textEnd : chars.length;
        }
        int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
        int px = x;
        for (; si < limit; si++)
        {
            char ch = useString ? s.charAt(si) : chars[si];
            if (ch == '\\')
            {
                si++;
                char code = useString ? s.charAt(si) : chars[si];
                if (code == '_')
                {
                    underlineFlag = !underlineFlag;
                }
                else if (code == '^')
                {
                    boldFlag = !boldFlag;
                }
                else
                {
                    setLayer((code & 0xFF) - 48);
                }
            }
            else if (ch != separatorChar)
            {
                int glyph;
                if (ch > ' ')
                {
                    glyph = getGlyphFrame(ch);
                }
                else
                {
                    if (ch == ' ')
                    {
                        if (underlineFlag)
                        {
                            int underline = getGlyphFrame(95);
                            drawCells(g, underline, px + (getSpaceWidth() - getScaledCharWidth(underline) >> 1), py, 0, 0, 0);
                        }
                        px += getSpaceWidth();
                        continue;
                    }
                    if (ch == '\n')
                    {
                        py += getLineGap() + getLineHeight();
                        px = x;
                        continue;
                    }
                    if (ch == '\u0001')
                    {
                        si++;
                        char code = useString ? s.charAt(si) : chars[si];
                        if (code < layerCount)
                        {
                            setLayer(code);
                        }
                        if (code == '\u00ff')
                        {
                            currentLayer = savedLayer;
                        }
                        continue;
                    }
                    if (ch != '\u0002')
                    {
                        continue;
                    }
                    // 直接编码的帧索引
                    si++;
                    glyph = useString ? s.charAt(si) : chars[si];
                }
                drawCells(g, glyph, px, py, 0, 0, 0);
                if (underlineFlag)
                {
                    int underline = getGlyphFrame(95);
                    drawCells(g, underline, px + (getScaledCharWidth(glyph) - getScaledCharWidth(underline) >> 1), py, 0, 0, 0);
                }
                if (boldFlag)
                {
                    px++;
                    drawCells(g, glyph, px, py, 0, 0, 0);
                }
                px += getScaledCharWidth(glyph) + getCharSpacing();
            }
        }
        if (restoreLayer)
        {
            currentLayer = savedLayer;
        }
    }

//--------------------------------------------------------------------------
//  像素缓冲区绘图辅助方法
//--------------------------------------------------------------------------
    static void fillRectBlend(int[] data, int imgWidth, int imgHeight, int blendMode, int x, int y, int rectWidth, int rectHeight, int argb)
    {
        if (rectWidth > 0 && rectHeight > 0)
        {
            int ox = x > 0 ? x : 0;
            int ex = x + rectWidth < imgWidth ? x + rectWidth : imgWidth;
            int oy = y > 0 ? y : 0;
            int ey = y + rectHeight < imgHeight ? y + rectHeight : imgHeight;
            // 裁剪到剪切区域
            if (ox <= clipX) ox = clipX;
            if (ex >= clipX + clipWidth) ex = clipX + clipWidth;
            if (oy <= clipY) oy = clipY;
            if (ey >= clipY + clipHeight) ey = clipY + clipHeight;
            if (ox <= ex && oy <= ey)
            {
                int a = argb >>> 24;
                if (a != 0)
                {
                    int w = ex - ox;
                    int h = ey - oy;
                    int diff = imgWidth - w;
                    int pos = ox + oy * imgWidth - 1;
                    if (a == 255) // 实心矩形绘制
                    {
                        while (--h >= 0)
                        {
                            for (int n = w; --n >= 0; )
                            {
                                pos++;
                                data[pos] = argb;
                            }
                            pos += diff;
                        }
                        return;
                    }
                    int br = argb & 0xFF00FF;
                    int bg = argb & 0xFF00;
                    if (blendMode == 0)
                    {
                        int inv = 255 - a;
                        while (--h >= 0)
                        {
                            for (int n = w; --n >= 0; )
                            {
                                pos++;
                                data[pos] = 0xFF000000 | (((data[pos] & 0xFF00FF) - br) * inv >> 8) + br & 0xFF00FF
                                        | (((data[pos] & 0xFF00) - bg) * inv >> 8) + bg & 0xFF00;
                            }
                            pos += diff;
                        }
                        return;
                    }
                    while (--h >= 0)
                    {
                        for (int n = w; --n >= 0; )
                        {
                            pos++;
                            int destA = data[pos] >>> 24; // 目标像素alpha
                            if (destA == 0)
                            {
                                data[pos] = argb;
                                continue;
                            }
                            if (destA == 255)
                            {
                                int inv = 255 - a;
                                data[pos] = 0xFF000000 | (((data[pos] & 0xFF00FF) - br) * inv >> 8) + br & 0xFF00FF
                                        | (((data[pos] & 0xFF00) - bg) * inv >> 8) + bg & 0xFF00;
                                continue;
                            }
                            int outA = 65025 - (255 - destA) * (255 - a) >> 8;
                            if (outA == 0)
                            {
                                data[pos] = 0;
                                continue;
                            }
                            int destW = destA * (255 - a);
                            int outR = (((data[pos] >> 16 & 0xFF) * destW >> 8) + (argb >> 16 & 0xFF) * a) / outA;
                            int outG = (((data[pos] >> 8 & 0xFF) * destW >> 8) + (argb >> 8 & 0xFF) * a) / outA;
                            int outB = ((destW * (data[pos] & 0xFF) >> 8) + (argb & 0xFF) * a) / outA;
                            if (outR > 255) outR = 255;
                            if (outG > 255) outG = 255;
                            if (outB > 255) outB = 255;
                            data[pos] = outB | (outG << 8 | (outR << 16 | outA << 24));
                        }
                        pos += diff;
                    }
                }
            }
        }
    }

    static void blitBlended(int[] dest, int destW, int destH, int blendMode, int dstX, int dstY, int[] src, int srcW, int srcH, int drawMode, int transform)
    {
        if (srcW > 0 && srcH > 0)
        {
            // 旋转时宽高互换
            int outW;
            int outH;
            if ((transform & 4) != 0)
            {
                outH = srcW;
                outW = srcH;
            }
            else
            {
                outH = srcH;
                outW = srcW;
            }
            int ox = dstX > 0 ? dstX : 0;
            int ex = dstX + outW < destW ? dstX + outW : destW;
            int oy = dstY > 0 ? dstY : 0;
            int ey = dstY + outH < destH ? dstY + outH : destH;
            // 裁剪到剪切区域
            if (ox <= clipX) ox = clipX;
            if (ex >= clipX + clipWidth) ex = clipX + clipWidth;
            if (oy <= clipY) oy = clipY;
            if (ey >= clipY + clipHeight) ey = clipY + clipHeight;
            if (ox <= ex && oy <= ey)
            {
                int w = ex - ox;
                int h = ey - oy;
                int srcDiff = outW - w;
                int mode = transform & 7;
                int lines;
                if ((mode & 4) != 0)
                {
                    lines = w;
                    w = h;
                    srcDiff = outH - h;
                }
                else
                {
                    lines = h;
                }
                int d;
                int s;
                int destRowStep;
                int destStep;
                if (mode == 0)
                {
                    d = oy * destW + ox - 1;
                    s = ox - dstX + (oy - dstY) * srcW - 1;
                    destRowStep = destW - w;
                    destStep = 1;
                }
                else if (mode == 1)
                {
                    s = (oy - dstY) * srcW + (srcW - (ex - dstX)) - 1;
                    d = oy * destW + ex;
                    destRowStep = destW + w;
                    destStep = -1;
                }
                else if (mode == 2)
                {
                    d = (ey - 1) * destW + ox - 1;
                    s = ox - dstX + (srcH - (ey - dstY)) * srcW - 1;
                    destRowStep = -(destW + w);
                    destStep = 1;
                }
                else if (mode == 3)
                {
                    s = (srcH - (ey - dstY)) * srcW + (srcW - (ex - dstX)) - 1;
                    d = (ey - 1) * destW + ex;
                    destRowStep = -(destW - w);
                    destStep = -1;
                }
                else if (mode == 4)
                {
                    s = (srcH - (ex - dstX)) * srcW + (oy - dstY) - 1;
                    d = (oy - 1) * destW + ex - 1;
                    destRowStep = -(destW * w) - 1;
                    destStep = destW;
                }
                else if (mode == 5)
                {
                    s = (srcH - (ex - dstX)) * srcW + (srcW - (ey - dstY)) - 1;
                    d = ey * destW + ex - 1;
                    destRowStep = destW * w - 1;
                    destStep = -destW;
                }
                else if (mode == 6)
                {
                    d = (oy - 1) * destW + ox;
                    s = (ox - dstX) * srcW + (oy - dstY) - 1;
                    destRowStep = -(destW * w) + 1;
                    destStep = destW;
                }
                else if (mode == 7)
                {
                    d = ey * destW + ox;
                    s = (ox - dstX) * srcW + (srcW - (ey - dstY)) - 1;
                    destRowStep = destW * w + 1;
                    destStep = -destW;
                }
                else
                {
                    s = 0;
                    d = 0;
                    destStep = 0;
                    destRowStep = 0;
                }
                if (drawMode == 0)
                {
                    // 直接拷贝
                    while (--lines >= 0)
                    {
                        for (int n = w; --n >= 0; )
                        {
                            d += destStep;
                            s++;
                            dest[d] = src[s];
                        }
                        d += destRowStep;
                        s += srcDiff;
                    }
                }
                else if (drawMode == 1)
                {
                    // 跳过全透明像素
                    while (--lines >= 0)
                    {
                        for (int n = w; --n >= 0; )
                        {
                            d += destStep;
                            s++;
                            if ((src[s] & ~0xFFFFFF) != 0)
                            {
                                dest[d] = src[s];
                            }
                        }
                        d += destRowStep;
                        s += srcDiff;
                    }
                }
                else if (blendMode == 0)
                {
                    // 使用源透明度混合到不透明目标上
                    while (--lines >= 0)
                    {
                        for (int n = w; --n >= 0; )
                        {
                            d += destStep;
                            s++;
                            int sa = src[s] >>> 24;
                            if (sa == 255)
                            {
                                dest[d] = src[s];
                                continue;
                            }
                            if (sa != 0)
                            {
                                int drb = dest[d] & 0xFF00FF;
                                int rb = drb + (((src[s] & 0xFF00FF) - drb) * sa >> 8) & 0xFF00FF | 0xFF000000;
                                int dg = dest[d] & 0xFF00;
                                dest[d] = (sa * ((src[s] & 0xFF00) - dg) >> 8) + dg & 0xFF00 | rb;
                            }
                        }
                        d += destRowStep;
                        s += srcDiff;
                    }
                }
                else if (drawMode != 3)
                {
                    while (--lines >= 0)
                    {
                        for (int n = w; --n >= 0; )
                        {
                            d += destStep;
                            s++;
                            int da = dest[d] >>> 24;
                            int sa = src[s] >>> 24;
                            if (da != 0 && sa != 255)
                            {
                                if (sa != 0)
                                {
                                    if (da == 255)
                                    {
                                        int drb = dest[d] & 0xFF00FF;
                                        int rb = drb + (((src[s] & 0xFF00FF) - drb) * sa >> 8) & 0xFF00FF | 0xFF000000;
                                        int dg = dest[d] & 0xFF00;
                                        dest[d] = rb | dg + (((src[s] & 0xFF00) - dg) * sa >> 8) & 0xFF00;
                                        continue;
                                    }
                                    // 目标像素有alpha值
                                    int outA = 65025 - (255 - da) * (255 - sa) >> 8;
                                    if (outA == 0)
                                    {
                                        dest[d] = 0;
                                        continue;
                                    }
                                    int destWeight = da * (255 - sa);
                                    int outR = (((dest[d] >> 16 & 0xFF) * destWeight >> 8) + (src[s] >> 16 & 0xFF) * sa) / outA;
                                    int outG = (((dest[d] >> 8 & 0xFF) * destWeight >> 8) + (src[s] >> 8 & 0xFF) * sa) / outA;
                                    int outB = ((destWeight * (dest[d] & 0xFF) >> 8) + sa * (src[s] & 0xFF)) / outA;
                                    if (outR > 255) outR = 255;
                                    if (outG > 255) outG = 255;
                                    if (outB > 255) outB = 255;
                                    dest[d] = outB | (outG << 8 | (outR << 16 | outA << 24));
                                }
                                continue;
                            }
                            dest[d] = src[s];
                        }
                        d += destRowStep;
                        s += srcDiff;
                    }
                }
                else
                {
                    // 跳过颜色值 0xFFFFFFFF
                    while (--lines >= 0)
                    {
                        for (int n = w; --n >= 0; )
                        {
                            d += destStep;
                            s++;
                            if (src[s] != -1)
                            {
                                dest[d] = src[s];
                            }
                        }
                        d += destRowStep;
                        s += srcDiff;
                    }
                }
            }
        }
    }

    static void copyRegion(int[] src, int srcW, int srcH, int[] dest, int destH, int destW, int srcX, int srcY, int copyW, int copyH)
    {
        int sox = srcX > 0 ? srcX : 0;
        int eox = srcX + copyW < srcW ? srcX + copyW : srcW;
        int soy = srcY > 0 ? srcY : 0;
        int eoy = srcY + copyH < srcH ? srcY + copyH : srcH;
        if (sox <= eox && soy <= eoy)
        {
            int s = sox + soy * srcW - 1;
            int w = eox - sox;
            int d = sox - srcX + (soy - srcY) * destW - 1;
            int h = eoy - soy;
            while (--h >= 0)
            {
                for (int n = w; --n >= 0; )
                {
                    d++;
                    s++;
                    dest[d] = src[s];
                }
                d = destW - w + d;
                s += srcW - w;
            }
        }
    }

    public static int[] getScratchBuffer(int[] inUse)
    {
        int[] buffer;
        if (inUse != null && inUse == scratchPixels)
        {
            if (inUse == scratchPixels2)
            {
                buffer = null;
            }
            else
            {
                if (scratchPixels2 == null) scratchPixels2 = new int[50000];
                buffer = scratchPixels2;
            }
        }
        else
        {
            if (scratchPixels == null) scratchPixels = new int[50000];
            buffer = scratchPixels;
        }
        return buffer;
    }

    private int getCharSpacing()
    {
        return scalePercent >= 0 ? (scalePercent * 0) >> 8 : 0;
    }

    private static void setTarget(int[] target, int w, int h, int mode) // 设置渲染目标
    {
        if (target == null) // 使用默认尺寸
        {
            w = GLLib.screenWidth;
            h = GLLib.screenHeight;
        }
        targetPixels = target;
        screenWidth = w;
        screenHeight = h;
        renderMode = 2;
        savedClipWidth = w;
        savedClipHeight = h;
        GLLib.setClip(GLLib.screenGraphics, 0, 0, w, h);
    }

    static void drawLineRect(int[] data, int width, int height, int blendMode, int x, int y, int rectWidth, int rectHeight, int argb)
    {
        drawLine(data, width, height, blendMode, x, y, x + rectWidth, y, argb);
        drawLine(data, width, height, blendMode, x, y, x, y + rectHeight, argb);
        drawLine(data, width, height, blendMode, x + rectWidth, y, x + rectWidth, y + rectHeight, argb);
        drawLine(data, width, height, blendMode, x, y + rectHeight, x + rectWidth, y + rectHeight, argb);
    }

    static final int[] getSecondaryBuffer(int[] buf)
    {
        return getScratchBuffer(buf);
    }

    static void drawLine(int[] target, int tw, int th, int blendMode, int x1, int y1, int x2, int y2, int argb)
    {
        int a = argb >>> 24;
        if (a != 0)
        {
            int left = clipX > 0 ? clipX : 0;
            int right = (clipX + clipWidth < tw ? clipX + clipWidth : tw) - 1;
            int top = clipY > 0 ? clipY : 0;
            int bottom = (clipY + clipHeight < th ? clipY + clipHeight : th) - 1;
            if ((x1 > x2 ? x1 : x2) >= left && (x1 < x2 ? x1 : x2) <= right && (y1 > y2 ? y1 : y2) >= top
                    && (y1 < y2 ? y1 : y2) <= bottom)
            {
                int dx = x2 - x1;
                int dy = y2 - y1;
                // 主轴为变化较大的坐标，次轴为另一坐标
                boolean steep;
                int minorMin;
                int minorMax;
                int minor1;
                int minor2;
                int major1;
                int major2;
                int majorMin;
                int majorMax;
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx))
                {
                    steep = true;
                    minorMin = left;
                    minorMax = right;
                    minor1 = x1;
                    minor2 = x2;
                    major1 = y1;
                    major2 = y2;
                    majorMin = top;
                    majorMax = bottom;
                }
                else
                {
                    steep = false;
                    minorMin = top;
                    minorMax = bottom;
                    minor1 = y1;
                    minor2 = y2;
                    major1 = x1;
                    major2 = x2;
                    majorMin = left;
                    majorMax = right;
                }
                // 从主轴较小的端点开始
                int minor;
                int minorEnd;
                int major;
                int majorEnd;
                if (major1 > major2)
                {
                    minorEnd = minor1;
                    minor = minor2;
                    major = major2;
                    majorEnd = major1;
                }
                else
                {
                    minorEnd = minor2;
                    minor = minor1;
                    major = major1;
                    majorEnd = major2;
                }
                int majorLen = majorEnd - major;
                int minorLen = minorEnd - minor < 0 ? -(minorEnd - minor) : minorEnd - minor;
                int error = majorLen / 2;
                int minorDir = minor < minorEnd ? 1 : -1;
                int current;
                if (major < majorMin)
                {
                    for (; major < majorMin; major++)
                    {
                        error -= minorLen;
                        if (error < 0)
                        {
                            minor += minorDir;
                            error += majorLen;
                        }
                    }
                    current = majorMin;
                }
                else
                {
                    current = major;
                }
                while ((minor < minorMin || minor > minorMax) && current <= majorEnd)
                {
                    current++;
                    error -= minorLen;
                    if (error < 0)
                    {
                        minor += minorDir;
                        error += majorLen;
                    }
                }
                int count = (majorEnd < majorMax ? majorEnd : majorMax) - (current - 1);
                int index;
                int majorStep;
                int minorStep;
                if (steep)
                {
                    index = current * tw + minor;
                    majorStep = tw;
                    minorStep = minorDir;
                }
                else
                {
                    index = minor * tw + current;
                    majorStep = 1;
                    minorStep = minorDir > 0 ? tw : -tw;
                }
                if (a == 255) // 纯色
                {
                    while (--count >= 0)
                    {
                        target[index] = argb;
                        index += majorStep;
                        error -= minorLen;
                        if (error < 0)
                        {
                            minor += minorDir;
                            index += minorStep;
                            error += majorLen;
                            if (minor >= minorMin && minor <= minorMax)
                            {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                if (blendMode == 0)
                {
                    while (--count >= 0)
                    {
                        int rb = target[index] & 0xFF00FF;
                        int gg = target[index] & 0xFF00;
                        target[index] = rb + (((0xFF00FF & argb) - rb) * a >> 8) & 0xFF00FF | 0xFF000000
                                | gg + (((0xFF00 & argb) - gg) * a >> 8) & 0xFF00;
                        index += majorStep;
                        error -= minorLen;
                        if (error < 0)
                        {
                            minor += minorDir;
                            index += minorStep;
                            error += majorLen;
                            if (minor >= minorMin && minor <= minorMax)
                            {
                                continue;
                            }
                            return;
                        }
                    }
                    return;
                }
                while (--count >= 0)
                {
                    int dstA = target[index] >>> 24;
                    if (dstA == 0)
                    {
                        target[index] = argb;
                    }
                    else if (dstA == 255)
                    {
                        int rb = target[index] & 0xFF00FF;
                        int gg = target[index] & 0xFF00;
                        target[index] = rb + (((0xFF00FF & argb) - rb) * a >> 8) & 0xFF00FF | 0xFF000000
                                | gg + (((0xFF00 & argb) - gg) * a >> 8) & 0xFF00;
                    }
                    else
                    {
                        int outA = 65025 - (255 - dstA) * (255 - a) >> 8;
                        if (outA == 0)
                        {
                            target[index] = 0;
                        }
                        else
                        {
                            int dstWeight = dstA * (255 - a);
                            int outR = (((target[index] >> 16 & 0xFF) * dstWeight >> 8) + (argb >> 16 & 0xFF) * a) / outA;
                            int outG = (((target[index] >> 8 & 0xFF) * dstWeight >> 8) + (argb >> 8 & 0xFF) * a) / outA;
                            int outB = ((dstWeight * (target[index] & 0xFF) >> 8) + (argb & 0xFF) * a) / outA;
                            if (outR > 255) outR = 255;
                            if (outG > 255) outG = 255;
                            if (outB > 255) outB = 255;
                            target[index] = outB | (outG << 8 | (outR << 16 | outA << 24));
                        }
                    }
                    index += majorStep;
                    error -= minorLen;
                    if (error < 0)
                    {
                        minor += minorDir;
                        index += minorStep;
                        error += majorLen;
                        if (minor < minorMin || minor > minorMax)
                        {
                            return;
                        }
                    }
                }
            }
        }
    }

    static final byte[] transformBytes(byte[] src, int w, int h, int mode)
    {
        int si = 0;
        if ((mode & 7) != 0)
        {
            // 分配输出缓冲区
            byte[] dest;
            if (src != null && src == scratchBytes)
            {
                dest = null;
            }
            else
            {
                if (scratchBytes == null) scratchBytes = new byte[50000];
                dest = scratchBytes;
            }
            switch (mode & 7)
            {
                case 1:
                    {
                        int i = w * h;
                        int s = (h - 1) * w;
                        while (--h >= 0)
                        {
                            for (int n = w; --n >= 0; )
                            {
                                i--;
                                dest[i] = src[s];
                                s++;
                            }
                            s -= w << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int i = (h - 1) * w;
                        while (--h >= 0)
                        {
                            System.arraycopy(src, si, dest, i, w);
                            i -= w;
                            si += w;
                        }
                        break;
                    }
                case 3:
                    {
                        int s = w * h - 1;
                        int i = 0;
                        while (s >= 0)
                        {
                            dest[i] = src[s];
                            s--;
                            i++;
                        }
                        break;
                    }
                case 4:
                    {
                        int i = w * h;
                        int row = h;
                        while (--row >= 0)
                        {
                            int n = w;
                            int s = row;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s += h;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int i = w * h;
                        int row = h;
                        while (--row >= 0)
                        {
                            int s = h - 1 - row;
                            int n = w;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s += h;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int i = w * h;
                        int s = i - 1;
                        int row = h;
                        while (--row >= 0)
                        {
                            int next = s - 1;
                            int n = w;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s -= h;
                            }
                            s = next;
                        }
                        break;
                    }
                case 7:
                    {
                        int i = w * h;
                        int s = i - h;
                        int row = h;
                        while (--row >= 0)
                        {
                            int next = s + 1;
                            int n = w;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s -= h;
                            }
                            s = next;
                        }
                        break;
                    }
                default:
                    break;
            }
            src = dest;
        }
        return src;
    }

    static final int[] transformInts(int[] src, int w, int h, int mode)
    {
        int si = 0;
        if ((mode & 7) != 0)
        {
            // 分配输出缓冲区
            int[] dest = getScratchBuffer(src);
            switch (mode & 7)
            {
                case 1:
                    {
                        int i = w * h;
                        int s = (h - 1) * w;
                        while (--h >= 0)
                        {
                            for (int n = w; --n >= 0; )
                            {
                                i--;
                                dest[i] = src[s];
                                s++;
                            }
                            s -= w << 1;
                        }
                        break;
                    }
                case 2:
                    {
                        int i = (h - 1) * w;
                        while (--h >= 0)
                        {
                            System.arraycopy(src, si, dest, i, w);
                            i -= w;
                            si += w;
                        }
                        break;
                    }
                case 3:
                    {
                        int s = w * h - 1;
                        int i = 0;
                        while (s >= 0)
                        {
                            dest[i] = src[s];
                            s--;
                            i++;
                        }
                        break;
                    }
                case 4:
                    {
                        int i = w * h;
                        int row = h;
                        while (--row >= 0)
                        {
                            int n = w;
                            int s = row;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s += h;
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        int i = w * h;
                        int row = h;
                        while (--row >= 0)
                        {
                            int s = h - 1 - row;
                            int n = w;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s += h;
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int i = w * h;
                        int s = i - 1;
                        int row = h;
                        while (--row >= 0)
                        {
                            int next = s - 1;
                            int n = w;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s -= h;
                            }
                            s = next;
                        }
                        break;
                    }
                case 7:
                    {
                        int i = w * h;
                        int s = i - h;
                        int row = h;
                        while (--row >= 0)
                        {
                            int next = s + 1;
                            int n = w;
                            while (--n >= 0)
                            {
                                i--;
                                dest[i] = src[s];
                                s -= h;
                            }
                            s = next;
                        }
                        break;
                    }
                default:
                    break;
            }
            src = dest;
        }
        return src;
    }

    private int getCellOffsetX(int frame, int index)
    {
        return cellOffsetXs[cellStart[frame] + index];
    }

    private int getCellOffsetY(int frame, int index)
    {
        return cellOffsetYs[cellStart[frame] + index];
    }

    private int getPixelOffset(int frame)
    {
        return pixelOffsets != null ? pixelOffsets[frame] : -1;
    }

//--------------------------------------------------------------------------
//  公共属性访问器
//--------------------------------------------------------------------------
    final void setPaletteIndex(int index)
    {
        this.paletteIndex = index;
    }

    final int getCurrentLayer()
    {
        return currentLayer;
    }

    public final int getCellTag(int anim)
    {
        return frameTypeCodes[anim] & 0xFF;
    }

    final int getCellWidth(int frame)
    {
        return (formatFlags & FMT_WIDE_COORDS) == 0 && (stateFlags & 4) == 0 ? cellRects[(frame << 2) + 2] & 0xFF : cellRectsShort[(frame << 2) + 2] & 0xFFFF;
    }

    final int getFirstCellImage(int frame)
    {
        short first = cellStart[frame];
        return (formatFlags & FMT_WIDE_IDX) != 0 ? cellImagesShort[first] : cellImages[first] & 0xFF;
    }

    // 返回类型为 5 的单元偏移（x, y 成对）
    public final int[] getAnchorPoints(int frame)
    {
        int count = getCellCount(frame);
        int anchors = 0;
        for (int i = 0; i < count; i++)
        {
            int idx = cellStart[frame] + i;
            int cellFlag = cellFlags[idx] & 0xFF;
            int imgIdx = (formatFlags & FMT_WIDE_IDX) != 0 ? cellImagesShort[idx] : cellImages[idx] & 0xFF;
            if ((cellFlag & 0x10) == 0 && getFrameType(imgIdx) == 5)
            {
                anchors++;
            }
        }
        int[] ret;
        if (anchors > 0)
        {
            ret = new int[anchors << 1];
            int len = getCellCount(frame);
            int di = 0;
            for (int i = 0; i < len; i++)
            {
                int idx = cellStart[frame] + i;
                int cellFlag = cellFlags[idx] & 0xFF;
                int imgIdx = (formatFlags & FMT_WIDE_IDX) != 0 ? cellImagesShort[idx] : cellImages[idx] & 0xFF;
                if ((cellFlag & 0x10) == 0 && getFrameType(imgIdx) == 5)
                {
                    ret[di] = getCellOffsetX(frame, i);
                    ret[di + 1] = getCellOffsetY(frame, i);
                    di += 2;
                }
            }
        }
        else
        {
            ret = null;
        }
        return ret;
    }

    final int getFrameCellCount(int id)
    {
        return frameStart != null ? frameStart[id + 1] - frameStart[id] : 0;
    }

    public final boolean hasCachedPixels(int id)
    {
        return id >= 0 && cachedPixels != null && id < cachedPixels.length && cachedPixels[id] != null;
    }

    public final boolean hasCachedImage(int id)
    {
        return id >= 0 && cachedImages != null && id < cachedImages.length && cachedImages[id] != null;
    }

    final void clearCached(int id)
    {
        if ((stateFlags & 1) != 0)
        {
            if (cachedPixels != null && id < cachedPixels.length)
            {
                cachedPixels[id] = null;
            }
        }
        else if (cachedImages != null && id < cachedImages.length)
        {
            cachedImages[id] = null;
        }
    }

    public final int getTextBlockHeight(int lnum)
    {
        return getLineHeight() * lnum + (lnum - 1) * getLineGap();
    }

    final void freePixelData()
    {
        palettes = null;
        pixelData = null;
        pixelOffsets = null;
    }

    final int getFrameTotal()
    {
        int count = 0;
        if ((formatFlags & 0x800) != 0)
        {
            if (cellCountShorts != null)
            {
                count = cellCountShorts.length;
            }
        }
        else if (cellCountBytes != null)
        {
            count = cellCountBytes.length;
        }
        return count;
    }

    final void usePixelCache()
    {
        stateFlags |= 1;
    }

    final int getLineGap()
    {
        return scalePercent >= 0 ? (lineGap * scalePercent) >> 8 : lineGap;
    }

    final void fillCellRect(int anim, int aframe, int index, int[] rect, int reflection)
    {
        int ci = frameCellIndex[anim] + aframe;
        getFrameBounds((formatFlags & 0x200000) != 0 ? cellSourceShorts[ci] : cellSourceBytes[ci] & 0xFF, index, rect, cellFlipBits[ci] & 0xF ^ reflection);
    }

    final void getFrameBounds(int id, int fr, int[] b, int r)
    {
        if (frameStart != null && b != null)
        {
            short startCell = frameStart[id];
            int frCnt = frameStart[id + 1] - startCell;
            if (frCnt > 0 && fr < frCnt)
            {
                int idx = startCell + fr << 2;
                if ((formatFlags & FMT_WIDE_COORDS) != 0)
                {
                    if (frameRectsShort != null)
                    {
                        b[0] = frameRectsShort[idx];
                        b[1] = frameRectsShort[idx + 1];
                        b[2] = frameRectsShort[idx + 2] & 0xFFFF;
                        b[3] = frameRectsShort[idx + 3] & 0xFFFF;
                    }
                }
                else if (frameRects != null)
                {
                    b[0] = frameRects[idx];
                    b[1] = frameRects[idx + 1];
                    b[2] = frameRects[idx + 2] & 0xFF;
                    b[3] = frameRects[idx + 3] & 0xFF;
                }
                if ((r & 1) != 0)
                {
                    b[0] = -b[0] - b[2];
                }
                if ((r & 2) != 0)
                {
                    b[1] = -b[1] - b[3];
                }
            }
            else
            {
                b[0] = 0;
                b[1] = 0;
                b[2] = 0;
                b[3] = 0;
            }
        }
    }

    final void loadPaletteMap(int layer, byte[] data)
    {
        if (paletteMaps[layer] == null)
        {
            paletteMaps[layer] = new short[frameCount];
            // 恒等映射
            for (int i = 0; i < frameCount; i++)
                paletteMaps[layer][i] = (short) i;
        }
        if (data != null)
        {
            for (int idx = 0, i = 0; idx < data.length; )
            {
                i = (data[idx++] & 0xFF) | ((data[idx++] & 0xFF) << 8);
                paletteMaps[layer][i] = (short) ((data[idx++] & 0xFF) | ((data[idx++] & 0xFF) << 8));
            }
        }
    }

//--------------------------------------------------------------------------
//  对外绘图基本接口
//--------------------------------------------------------------------------
    public final void drawCell(p g, int frame, int x, int y, int reflection)
    {
        if (paletteIndex >= 0) frame = paletteMaps[paletteIndex][frame];

        int iw = getFrameWidth(frame);
        int ih = getFrameHeight(frame);
        int dw;
        int dh;
        if ((reflection & 4) != 0)
        {
            dh = iw;
            dw = ih;
        }
        else
        {
            dh = ih;
            dw = iw;
        }

        if (getFrameType(frame) != 0 && g != null)
        { // 基础形状绘制
            if (GLLib.hasEffect(9))
            {
                g.setColor(GLLib.filterColor(cellColors[frame]));
            }
            else if (GLLib.hasEffect(14))
            {
                g.setColor(GLLib.effectParams[14][0]);
            }
            else
            {
                g.setColor(cellColors[frame]);
            }

            if (GLLib.hasEffect(13))
            {
                int scaleWidth = GLLib.getScaleX();
                int scaleHeight = GLLib.getScaleY();
                dw = dw * scaleWidth / 100;
                dh = dh * scaleHeight / 100;
            }
            switch (frameTypes[frame])
            {
                case 1: // 矩形边框
                    dw--;
                    dh--;
                    if (GLLib.hasEffect(12))
                    {
                        int alpha = GLLib.effectParams[12][1];
                        GLLib.drawAntialiasedRect(g, x, y, dw, dh, cellColors[frame] & 0xFFFFFF | alpha << 24);
                        break;
                    }
                    GLLib.drawRect(g, x, y, dw, dh);
                    break;

                case 2: // 填充矩形
                    if ((cellColors[frame] & ~0xFFFFFF) != -16777216 && (cellColors[frame] & ~0xFFFFFF) != 0)
                    {
                        if (GLLib.hasEffect(9))
                        {
                            GLLib.setArgbColor(GLLib.filterColor(cellColors[frame]));
                            GLLib.fillRectAlpha(g, x, y, dw, dh);
                            break;
                        }
                        GLLib.setArgbColor(cellColors[frame]);
                        GLLib.fillRectAlpha(g, x, y, dw, dh);
                        break;
                    }
                    if (GLLib.hasEffect(12))
                    {
                        GLLib.setArgbColor(GLLib.effectParams[12][1] << 24 | cellColors[frame] & 0xFFFFFF);
                        GLLib.fillRectAlpha(g, x, y, dw, dh);
                        break;
                    }
                    GLLib.fillRect(g, x, y, dw, dh);
                    break;

                case 3:
                case 4:
                    {
                        int ri = lookupShape(frame);
                        if (ri != -1)
                        {
                            int rx = shapeData[ri];
                            int ry = shapeData[ri + 1];
                            if ((reflection & 1) != 0) rx = 90 - rx;
                            if ((reflection & 2) != 0)
                            {
                                rx = -rx;
                                ry = -ry;
                            }
                            if ((reflection & 4) != 0) rx -= 90;
                            if (frameTypes[frame] == 3)
                            {
                                GLLib.fillArc(g, x, y, dw, dh, rx, ry);
                                break;
                            }
                            GLLib.drawArc(g, x, y, dw, dh, rx, ry);
                        }
                        break;
                    }

                case 6:
                case 7:
                    {
                        int si = lookupShape(frame);
                        if (si != -1)
                        {
                            int px1 = shapeData[si];
                            int py1 = shapeData[si + 1];
                            int px2 = shapeData[si + 2];
                            int py2 = shapeData[si + 3];
                            int shX;
                            if ((reflection & 1) != 0)
                            {
                                px1 = -px1;
                                px2 = -px2;
                                shX = x + (Math.abs(px1) > Math.abs(px2) ? Math.abs(px1) : Math.abs(px2));
                            }
                            else
                            {
                                shX = x;
                            }
                            int shY;
                            if ((reflection & 2) != 0)
                            {
                                py1 = -py1;
                                py2 = -py2;
                                shY = y + (Math.abs(py1) > Math.abs(py2) ? Math.abs(py1) : Math.abs(py2));
                            }
                            else
                            {
                                shY = y;
                            }
                            int ax;
                            int ay;
                            int bx;
                            int by;
                            int ox;
                            int oy;
                            if ((reflection & 4) != 0)
                            {
                                int h = Math.abs(py1) > Math.abs(py2) ? Math.abs(py1) : Math.abs(py2);
                                ax = -py1;
                                ay = px1;
                                bx = -py2;
                                by = px2;
                                oy = shX - x + y;
                                ox = x - (shY - y) + h;
                            }
                            else
                            {
                                ax = px1;
                                ay = py1;
                                bx = px2;
                                by = py2;
                                ox = shX;
                                oy = shY;
                            }
                            if (frameTypes[frame] == 6) // 空心三角形
                            {
                                GLLib.drawLine(g, ox, oy, ox + ax, oy + ay);
                                GLLib.drawLine(g, ax + ox, ay + oy, ox + bx, oy + by);
                                GLLib.drawLine(g, ox, oy, ox + bx, by + oy);
                                break;
                            }
                            GLLib.fillTriangle(g, ox, oy, ax + ox, ay + oy, bx + ox, oy + by);
                        }
                        break;
                    }

                case 8: // 直线
                    {
                        int lx = x + dw;
                        int ly = y + dh;
                        int ex;
                        if ((reflection & 1) != 0)
                        {
                            ex = lx;
                            lx = x;
                        }
                        else
                        {
                            ex = x;
                        }
                        if ((reflection & 2) == 0)
                        {
                            int tmp = ly;
                            ly = y;
                            y = tmp;
                        }
                        if ((reflection & 4) == 0)
                        {
                            int tmp = lx;
                            lx = ex;
                            ex = tmp;
                        }
                        GLLib.drawLine(g, lx, ly, ex, y);
                        break;
                    }

                case 9: // 渐变矩形
                    {
                        int gradientShapeIdx = lookupShape(frame);
                        if (gradientShapeIdx != -1)
                        {
                            int color1 = cellColors[frame];
                            int color2 = shapeData[gradientShapeIdx] & 0xFFFF | shapeData[gradientShapeIdx + 1] << 16 & ~0xFFFF;
                            short gradientDir = shapeData[gradientShapeIdx + 2];
                            int drawColor;
                            if ((reflection & 1) != 0 && gradientDir < 2)
                            {
                                drawColor = color1;
                            }
                            else
                            {
                                drawColor = color2;
                                color2 = color1;
                            }
                            int backgroundColor;
                            if ((reflection & 2) != 0 && gradientDir > 1)
                            {
                                backgroundColor = color2;
                            }
                            else
                            {
                                backgroundColor = drawColor;
                                drawColor = color2;
                            }
                            int dirR;
                            if (gradientDir == 0)
                            {
                                dirR = 4;
                            }
                            else if (gradientDir == 1)
                            {
                                dirR = 8;
                            }
                            else if (gradientDir == 2)
                            {
                                dirR = 16;
                            }
                            else
                            {
                                dirR = 32;
                            }
                            if ((reflection & 4) != 0)
                            {
                                if (dirR == 4) dirR = 16;
                                else if (dirR == 8) dirR = 32;
                                else if (dirR == 16) dirR = 8;
                                else if (dirR == 32) dirR = 4;
                            }
                            GLLib.fillGradientRect(x, y, dw, dh, drawColor, backgroundColor, dirR);
                        }
                        break;
                    }

                default:
                    break;
            }
        }
        else if (measureMode == 1)
        { // 测量模式：只记录包围盒
            if (getFrameType(frame) == 5)
            {
                x -= dw >> 1;
                y -= dh >> 1;
            }
            if (x < boundsMinX) boundsMinX = x;
            if (y < boundsMinY) boundsMinY = y;
            if (x + dw > boundsMaxX) boundsMaxX = dw + x;
            if (y + dh > boundsMaxY) boundsMaxY = dh + y;
        }
        else if (getFrameType(frame) == 0)
        {
            if (dw > 0 && dh > 0)
            {
                if (GLLib.hasClip(g))
                {
                    int minX = GLLib.getClipX(g);
                    int minY = GLLib.getClipY(g);
                    int maxW = GLLib.getClipWidth(g);
                    int maxH = GLLib.getClipHeight(g);
                    boolean visible;
                    visibility:
                    {
                        if (GLLib.hasEffect(13))
                        {
                            int scaleWidth = GLLib.getScaleX();
                            int scaleHeight = GLLib.getScaleY();
                            dw = dw * scaleWidth / 100;
                            dh = dh * scaleHeight / 100;
                        }
                        else if (GLLib.hasEffect(15))
                        {
                            visible = true;
                            break visibility;
                        }
                        visible = !(dw + x < minX || dh + y < minY || x >= minX + maxW || y >= minY + maxH);
                    }
                    if (!visible) return;
                }
                int[] rgbData = null;
                q img = null;
                if ((formatFlags & 0x1000008) != 0)
                {
                    if (cachedImages != null && cachedImages[currentLayer] != null)
                        img = cachedImages[currentLayer][frame];
                    if (cachedPixels != null && cachedPixels[currentLayer] != null)
                        rgbData = cachedPixels[currentLayer][frame];
                    if (img == null && (stateFlags & 8) != 0 && (cachedIndices == null || cachedIndices[frame] == null) && frameCount != 0)
                    { // 以恒等调色板解码，缓存调色板索引
                        int to = frame == -1 ? frameCount - 1 : frame;
                        if (cachedIndices == null) cachedIndices = new byte[frameCount][];
                        int prevLayer = currentLayer;
                        setLayer(0);
                        int[] savedPalette = new int[paletteSize];
                        int[] palette = palettes[0];
                        System.arraycopy(palette, 0, savedPalette, 0, paletteSize);
                        for (int i = paletteSize; --i >= 0; ) palette[i] = i;
                        for (int i = frame; i <= to; i++)
                        {
                            if (getFrameType(i) == 0)
                            {
                                int pixelCount = getFrameWidth(i) * getFrameHeight(i);
                                if (cachedIndices[i] == null) cachedIndices[i] = new byte[pixelCount];
                                int[] rgbd = decodeFrame(i);
                                byte[] indices = cachedIndices[i];
                                while (--pixelCount >= 0) indices[pixelCount] = (byte) rgbd[pixelCount];
                            }
                        }
                        setLayer(prevLayer);
                        // 恢复调色板
                        System.arraycopy(savedPalette, 0, palettes[0], 0, paletteSize);
                    }
                    boolean hasTr = hasAlpha;
                    if ((stateFlags & 1) == 0 && (img != null || (stateFlags & 8) == 0))
                    {
                        if (img == null)
                        {
                            if (rgbData == null) rgbData = decodeFrame(frame);
                            if (rgbData != null)
                            {
                                if ((GLLib.effectMask & 0x1F7E0) != 0)
                                {
                                    rgbData = GLLib.applyEffects(g, rgbData, x, y, iw, ih, reflection, hasTr, hasPartialAlpha, true);
                                    if (rgbData == null) return;
                                    hasTr = GLLib.useAlpha;
                                    iw = GLLib.pixelWidth;
                                    ih = GLLib.pixelHeight;
                                    reflection = 0;
                                }
                                GLLib.drawPixels(g, rgbData, 0, iw, x, y, iw, ih, hasTr, hasTr, reflection);
                            }
                        }
                        else if ((GLLib.effectMask & 0x1F7E0) != 0)
                        {
                            int[] filtered = GLLib.applyEffectsToImage(g, img, x, y, iw, ih, reflection, hasTr, hasPartialAlpha);
                            if (filtered != null)
                            {
                                boolean filteredAlpha = GLLib.useAlpha;
                                int filteredWidth = GLLib.pixelWidth;
                                GLLib.drawPixels(g, filtered, 0, filteredWidth, x, y, filteredWidth, GLLib.pixelHeight, filteredAlpha, true, 0);
                            }
                        }
                        else
                        {
                            int fw = getFrameWidth(frame);
                            int fh = getFrameHeight(frame);
                            if (targetPixels != null)
                            {
                                int[] buf = getScratchBuffer(targetPixels);
                                GLLib.readImagePixels(img, buf, 0, fw, 0, 0, fw, fh);
                                GLLib.drawPixels(g, buf, 0, fw, x, y, fw, fh, hasTr, hasTr, reflection);
                            }
                            else if (img != null)
                            {
                                if (hostTransform[reflection & 7] == 0)
                                {
                                    g.a(img, x, y, 0);
                                }
                                else
                                {
                                    g.a(img, 0, 0, fw, fh, hostTransform[reflection & 7], x, y, 0);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (rgbData == null && (stateFlags & 8) == 0)
                        {
                            rgbData = decodeFrame(frame);
                        }
                        if ((GLLib.effectMask & 0x1F7E0) != 0)
                        {
                            if ((stateFlags & 8) != 0)
                            {
                                rgbData = GLLib.applyEffectsIndexed(g, cachedIndices[frame], palettes[currentLayer], x, y, iw, ih, reflection, hasAlpha, hasPartialAlpha);
                            }
                            else
                            {
                                rgbData = GLLib.applyEffects(g, rgbData, x, y, iw, ih, reflection, hasTr, hasPartialAlpha, true);
                            }
                            if (rgbData == null) return;
                            hasTr = GLLib.useAlpha;
                            iw = GLLib.pixelWidth;
                            ih = GLLib.pixelHeight;
                            reflection = 0;
                        }
                        else if ((stateFlags & 8) != 0)
                        {
                            rgbData = getScratchBuffer(null);
                            int[] pal = palettes[currentLayer];
                            byte[] di = cachedIndices[frame];
                            for (int i = di.length; --i >= 0; ) rgbData[i] = pal[di[i] & 0xFF];
                        }
                        if (rgbData != null)
                        {
                            GLLib.drawPixels(g, rgbData, 0, iw, x, y, iw, ih, hasTr, hasTr, reflection);
                        }
                    }
                }
            }
        }
    }

    // 多行文本，每行居中，整体以 y 垂直居中
    final void drawTextCentered(p g, String s, int x, int y)
    {
        int length = s.length();
        int lines = 2;
        for (int i = 0; i < length; i++)
        {
            if (s.charAt(i) == '\n')
            {
                lines++;
            }
        }
        int[] breaks = new int[lines];
        int count = 0;
        breaks[0] = -1;
        for (int i = 0; i < length; i++)
        {
            if (s.charAt(i) == '\n')
            {
                count++;
                breaks[count] = i;
            }
        }
        int lineCount = count + 1;
        breaks[lineCount] = length;
        int spacing = getLineGap() + getLineHeight();
        int top = y - ((lineCount - 1) * spacing >> 1);
        for (int i = 0; i < lineCount; i++)
        {
            textStart = breaks[i] + 1;
            textEnd = breaks[i + 1];
            drawText(g, s, x, top + i * spacing, 3, false);
        }
        textStart = -1;
        textEnd = -1;
    }

    public final void drawTextAt(p g, String s, int x, int y, int anchor)
    {
        drawText(g, s, x, y, anchor, true);
    }

    public final void drawWrapped(p g, String s, short[] brs, int x, int y, int startLine, int numLines, int anchor, int charLimit)
    {
        drawWrappedEx(g, s, brs, x, y, startLine, numLines, anchor, charLimit, false);
    }

    public final void drawWrappedEx(p g, String s, short[] lineInfo, int x, int y, int startLine, int visibleLines, int anchor, int charLimit, boolean update)
    {
        short realLinesNum = lineInfo[0]; // 总行数

        if (visibleLines == -1)
        {
            visibleLines = realLinesNum;
        }
        if (startLine + visibleLines > realLinesNum)
        {
            visibleLines = realLinesNum - startLine;
        }
        int lineSpac = getLineGap() + getLineHeight();
        if ((anchor & 0x20) != 0)
        { // 底对齐
            y -= (visibleLines - 1) * lineSpac;
        }
        else if ((anchor & 2) != 0)
        { // 垂直居中
            y -= (visibleLines - 1) * lineSpac >> 1;
        }
        savedLayer = currentLayer;
        boolean boldFlag_orig = boldFlag;
        boolean underlineFlag_orig = underlineFlag;
        if (charLimit >= 0)
        {
            int realStart = startLine > 0 ? getLineEnd(lineInfo, startLine - 1) : 0;
            textLimit = realStart + charLimit;
        }

        int clipTop = GLLib.getClipY(g);
        int clipBottom = GLLib.getClipHeight(g) + clipTop;
        clipTop -= lineSpac;
        clipBottom += lineSpac;
        for (int i = startLine, linesDrawn = 0; i < realLinesNum && linesDrawn <= visibleLines - 1; i++, linesDrawn++)
        {
            textStart = i > 0 ? getLineEnd(lineInfo, i - 1) : 0;
            textEnd = getLineEnd(lineInfo, i);
            if (textStart < s.length() && s.charAt(textStart) == '\n')
            {
                textStart++;
            }
            int lineY = y + linesDrawn * lineSpac;
            if (lineY >= clipTop)
            {
                if (lineY > clipBottom)
                {
                    break;
                }
                int xPos;
                if ((anchor & 0x2B) != 0)
                {
                    if (scalePercent >= 0)
                    {
                        if ((anchor & 8) != 0)
                        { // 右对齐
                            xPos = x - (getLineWidth(lineInfo, i) * scalePercent >> 8);
                        }
                        else if ((anchor & 1) != 0)
                        { // 水平居中
                            xPos = x - (getLineWidth(lineInfo, i) * scalePercent >> 9);
                        }
                        else
                        {
                            xPos = x;
                        }
                    }
                    else if ((anchor & 8) != 0)
                    {
                        xPos = x - getLineWidth(lineInfo, i);
                    }
                    else if ((anchor & 1) != 0)
                    {
                        xPos = x - (getLineWidth(lineInfo, i) >> 1);
                    }
                    else
                    {
                        xPos = x;
                    }
                    if ((anchor & 0x20) != 0)
                    {
                        lineY -= getLineHeight();
                    }
                    else if ((anchor & 2) != 0)
                    {
                        lineY -= getLineHeight() >> 1;
                    }
                }
                else
                {
                    xPos = x;
                }
                short lineFormat = lineInfo[(i * 3) + 3];
                boldFlag = (lineFormat & 0x1000) != 0;
                underlineFlag = (lineFormat & 0x2000) != 0;
                setLayer(lineFormat & 0xFFF);
                drawText(g, s, xPos, lineY, 0, false);
            }
        }

        textStart = -1;
        textEnd = -1;
        textLimit = -1;

        // 恢复状态
        currentLayer = savedLayer;
        boldFlag = boldFlag_orig;
        underlineFlag = underlineFlag_orig;
    }

    final void measureText(String s, char[] chars)
    {
        if (s != null || chars != null)
        {
            textWidth = 0;
            textHeight = getLineHeight();
            boolean useBuf = s != null;
            int si = textStart >= 0 ? textStart : 0;
            int ei = useBuf ? (textEnd >= 0 ? textEnd : s.length()) : (textEnd >= 0 ? textEnd : chars.length);
            boolean bold = boldFlag;
            int lineWidth = 0;
            for (; si < ei; si++)
            {
                char ch = useBuf ? s.charAt(si) : chars[si];
                if (ch == '\\')
                {
                    si++;
                    if ((useBuf ? s.charAt(si) : chars[si]) == '^')
                    {
                        bold = !bold;
                    }
                }
                else
                {
                    int glyph;
                    if (ch > ' ' && ch != separatorChar)
                    {
                        glyph = getGlyphFrame(ch);
                    }
                    else
                    {
                        if (ch == ' ' || ch == separatorChar)
                        {
                            lineWidth = ch == ' ' ? getSpaceWidth() + lineWidth : lineWidth;
                            continue;
                        }
                        if (ch == '\n')
                        { // 换行
                            if (lineWidth > textWidth) textWidth = lineWidth;
                            textHeight += getLineGap() + getLineHeight();
                            lineWidth = 0;
                            continue;
                        }
                        if (ch == '\u0001')
                        {
                            si++;
                            continue;
                        }
                        if (ch != '\u0002')
                        {
                            continue;
                        }
                        si++;
                        glyph = useBuf ? s.charAt(si) : chars[si];
                    }
                    lineWidth += getScaledCharWidth(glyph) + getCharSpacing();
                    if (bold) lineWidth++;
                }
            }
            if (lineWidth > textWidth) textWidth = lineWidth;
            if (textWidth > 0) textWidth -= getCharSpacing();
        }
    }

    public final void measureRect(int[] size, int anim, int aframe, int reflection)
    {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        drawCellAt(null, anim, aframe, 0, 0, reflection);
        measureMode = 0;
        size[0] = boundsMinX;
        size[1] = boundsMinY;
        size[2] = boundsMaxX;
        size[3] = boundsMaxY;
    }

    public final void measureRectAt(int[] size, int frame, int x, int y, int f)
    {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        drawCells(null, frame, x, y, 0, 0, 0);
        measureMode = 0;
        size[0] = boundsMinX;
        size[1] = boundsMinY;
        size[2] = boundsMaxX;
        size[3] = boundsMaxY;
    }

    // 载入字符到帧索引的哈希表，并读取字体度量
    public final void setGlyphTable(short[] table)
    {
        glyphCount = table[0];
        glyphTable = new short[glyphCount][];
        int pos = 1;
        for (int i = 0; i < glyphCount; i++)
        {
            glyphTable[i] = new short[2];
            glyphTable[i][0] = table[pos++];
            glyphTable[i][1] = table[pos++];
        }
        while (pos < table.length)
        {
            short slot = table[pos++];
            short extra = table[pos++];
            short[] entry = new short[(extra << 1) + 2];
            entry[0] = glyphTable[slot][0];
            entry[1] = glyphTable[slot][1];
            for (int i = 0; i < extra; i++)
            {
                entry[(i << 1) + 2] = table[pos++];
                entry[(i << 1) + 3] = table[pos++];
            }
            glyphTable[slot] = entry;
        }
        ascent = -getCellOffsetY(0, 0);
        lineHeight = getCellOffsetY(0, 1) + ascent;
        updateLineGap();
        spaceWidth = getCellOffsetX(getGlyphFrame(32), 0);
    }

    // 把一帧渲染到 ARGB 缓冲区
    final int[] renderFrameRGB(int frame, int unused, int[] buffer)
    {
        int w = getCellWidth(frame);
        int h = getCellHeight(frame);
        int cx = getCellX(frame);
        int cy = getCellY(frame);
        int ox = -cx;
        int oy = -cy;
        if (GLLib.hasEffect(13))
        {
            int scaleWidth = GLLib.getScaleX();
            int scaleHeight = GLLib.getScaleY();
            w = w * scaleWidth / 100;
            h = h * scaleHeight / 100;
            ox = scaleWidth * ox / 100;
            oy = oy * scaleHeight / 100;
        }
        int size = w * h;
        if (w != 0 && h != 0)
        {
            if (buffer == null || buffer.length < size)
            {
                buffer = new int[size];
            }
            int layer = currentLayer;
            currentLayer = 0;
            setTarget(buffer, w, h, 2);
            drawCells(GLLib.screenGraphics, frame, ox, oy, 0, 0, 0);
            setTarget(null, 0, 0, 2);
            currentLayer = layer;
        }
        return buffer;
    }

    public final short[] wrapText(String s, int textWidth, boolean showBreakAll)
    {
        if (lineBreaks == null)
        {
            lineBreaks = new short[3072];
        }
        int endi = s.length();
        short lineLen = 0;
        short pin = 1;
        int lastSpace = 0;
        boolean lineBold = boldFlag;
        boolean lineUnderline = underlineFlag;
        int lineLayer = currentLayer;
        boolean wordSeen = false;
        short lineLenAux = 0;
        boolean bold1 = boldFlag;
        boolean underL1 = underlineFlag;
        int layer = currentLayer;
        int format1 = layer & 0xFFF | (bold1 ? 4096 : 0) | (underL1 ? 8192 : 0);
        for (int i = 0; i < endi; i++)
        {
            char c = s.charAt(i);
            if (c != ' ' && c != separatorChar)
            {
                if (c == '\\')
                {
                    i++;
                    char code = s.charAt(i);
                    if (code == '^')
                    {
                        bold1 = !bold1;
                    }
                    else if (code == '_')
                    {
                        underL1 = !underL1;
                    }
                    else
                    {
                        int tpt = (code & 0xFF) - 48;
                        if (tpt >= layerCount) tpt = layer;
                        layer = tpt;
                    }
                }
                else if (c == '\n')
                {
                    lineBreaks[pin++] = (short) i;
                    lineBreaks[pin++] = lineLen;
                    lineLenAux = 0;
                    lineBreaks[pin++] = (short) format1;
                    format1 = (underL1 ? 8192 : 0) | (layer & 0xFFF | (bold1 ? 4096 : 0));
                    lineLen = 0;
                    wordSeen = false;
                }
                else
                {
                    int glyph;
                    if (c < ' ')
                    {
                        if (c == '\u0001')
                        {
                            i++;
                            continue;
                        }
                        if (c != '\u0002')
                        {
                            continue;
                        }
                        i++;
                        glyph = s.charAt(i);
                    }
                    else
                    {
                        glyph = getGlyphFrame(c);
                    }
                    if (glyph > getFrameTotal()) glyph = 0;
                    int advance = getScaledCharWidth(glyph) + getCharSpacing();
                    if (bold1) advance++;
                    lineLenAux += (short) advance;
                    lineLen += (short) advance;
                    if (lineLen > textWidth && (wordSeen || showBreakAll))
                    {
                        if (showBreakAll)
                        {
                            lineLen -= (short) advance;
                            i--;
                            i = (short) i;
                        }
                        else
                        {
                            i = lastSpace;
                        }
                        // 去掉行尾空格的宽度
                        for (int j = i; j >= 0 && (s.charAt(j) == ' ' || s.charAt(j) == separatorChar); j--)
                        {
                            if (s.charAt(j) == ' ')
                            {
                                lineLen -= (short) getSpaceWidth();
                            }
                        }
                        if (showBreakAll)
                        {
                            lineLenAux = 0;
                        }
                        else
                        {
                            layer = lineLayer;
                            underL1 = lineUnderline;
                            bold1 = lineBold;
                        }
                        lineBreaks[pin++] = (short) (i + 1);
                        lineBreaks[pin++] = (short) (lineLen - lineLenAux);
                        lineBreaks[pin++] = (short) format1;
                        lineUnderline = underL1;
                        lineBold = bold1;
                        lineLayer = layer;
                        format1 = (underL1 ? 8192 : 0) | (layer & 0xFFF | (bold1 ? 4096 : 0));
                        wordSeen = false;
                        lineLen = 0;
                        lastSpace = i;
                    }
                }
            }
            else
            {
                if (c == ' ')
                {
                    lineLen = (short) ((short) getSpaceWidth() + lineLen);
                }
                lastSpace = (short) i;
                lineLenAux = 0;
                if (lineLen > textWidth && !showBreakAll)
                {
                    wordSeen = false;
                    for (int j = lastSpace; j >= 0 && (s.charAt(j) == ' ' || s.charAt(j) == separatorChar); j--)
                    {
                        if (s.charAt(j) == ' ')
                        {
                            lineLen -= (short) getSpaceWidth();
                        }
                    }
                    for (; lastSpace < endi && (s.charAt(lastSpace) == ' ' || s.charAt(lastSpace) == separatorChar); lastSpace = (short) (lastSpace + 1)) {}
                    i = (short) (lastSpace - 1);
                    lineBreaks[pin++] = (short) (i + 1);
                    lineBreaks[pin++] = (short) lineLen;
                    lineBreaks[pin++] = (short) format1;
                    format1 = (underL1 ? 8192 : 0) | (layer & 0xFFF | (bold1 ? 4096 : 0));
                    lineUnderline = underL1;
                    lineBold = bold1;
                    lineLen = 0;
                    lineLayer = layer;
                    lastSpace = i;
                }
                else
                {
                    wordSeen = true;
                    lineUnderline = underL1;
                    lineBold = bold1;
                    lineLayer = layer;
                }
            }
        }
        lineBreaks[pin++] = (short) endi;
        lineBreaks[pin++] = lineLen;
        lineBreaks[pin++] = (short) format1;
        lineBreaks[0] = (short) (pin / 3);
        return lineBreaks;
    }

//--------------------------------------------------------------------------
//  行高计算
//--------------------------------------------------------------------------
    final int getLineHeight()
    {
        return scalePercent >= 0 ? (lineHeight * scalePercent) >> 8 : lineHeight;
    }

    final void updateLineHeight()
    {
        lineHeight = -getCellOffsetY(0, 0) + getCellOffsetY(0, 1);
    }

    // 把一个调色板下的所有帧预先解码并缓存
    public final void cacheLayer(int layer, int trColor, int bgColor)
    {
        if ((stateFlags & 1) != 0)
        {
            if (cachedPixels == null) cachedPixels = new int[layerCount][][];
            if (cachedPixels[layer] == null) cachedPixels[layer] = new int[frameCount][];
        }
        else
        {
            if (cachedImages == null) cachedImages = new q[layerCount][];
            if (cachedImages[layer] == null) cachedImages[layer] = new q[frameCount];
        }
        if (frameCount != 0)
        {
            int lastFrame = frameCount - 1;
            if ((formatFlags & 0x1000008) != 0)
            {
                int prevLayer = currentLayer;
                currentLayer = layer;
                for (int ix = 0; ix <= lastFrame; ix++)
                {
                    if (getFrameType(ix) == 0)
                    {
                        int rw = getFrameWidth(ix);
                        int rh = getFrameHeight(ix);
                        if (rw > 0 && rh > 0)
                        {
                            int[] rgbd = decodeFrame(ix);
                            if (rgbd != null)
                            {
                                if ((GLLib.effectMask & 0x1F7E0) != 0)
                                {
                                    rgbd = GLLib.applyEffects(null, rgbd, 0, 0, rw, rh, 0, hasAlpha, hasPartialAlpha, false);
                                    rw = GLLib.drawnWidth;
                                    rh = GLLib.drawnHeight;
                                }
                                int fullarea = rw * rh;
                                if ((stateFlags & 1) == 0)
                                {
                                    boolean ha = false;
                                    for (int i = 0; i < fullarea; i++)
                                    {
                                        if ((rgbd[i] & ~0xFFFFFF) != -16777216)
                                        {
                                            ha = true;
                                            break;
                                        }
                                    }
                                    cachedImages[layer][ix] = GLLib.createImage(rgbd, rw, rh, ha);
                                    continue;
                                }
                                if (cachedPixels[layer][ix] == null || cachedPixels[layer][ix].length != fullarea)
                                {
                                    cachedPixels[layer][ix] = new int[fullarea];
                                }
                                System.arraycopy(rgbd, 0, cachedPixels[layer][ix], 0, fullarea);
                            }
                        }
                    }
                }
                currentLayer = prevLayer;
            }
        }
    }

    public final void drawCellAt(p g, int anim, int aframe, int x, int y, int reflection)
    {
        int ci = frameCellIndex[anim] + aframe;
        int frame = (formatFlags & 0x200000) != 0 ? cellSourceShorts[ci] : cellSourceBytes[ci] & 0xFF;
        int layerX = cellDx[ci];
        int layerY = cellDy[ci];
        int sub = cellFlipBits[ci] & 0x0F;
        // 组合翻转位
        if ((reflection & 1) != 0)
        {
            sub = transformFlipX[sub & 7] | sub & ~7;
            layerX = -layerX;
        }
        if ((reflection & 2) != 0)
        {
            sub = transformFlipY[sub & 7] | sub & ~7;
            layerY = -layerY;
        }
        int offX;
        int offY;
        if ((reflection & 4) != 0)
        {
            sub = transformRot90[sub & 7] | sub & ~7;
            offX = -layerY;
            offY = layerX;
        }
        else
        {
            offX = layerX;
            offY = layerY;
        }
        if (GLLib.hasEffect(13))
        {
            int scaleWidth = GLLib.getScaleX();
            int scaleHeight = GLLib.getScaleY();
            offX = offX * scaleWidth / 100;
            offY = offY * scaleHeight / 100;
        }
        drawCells(g, frame, x + offX, y + offY, sub, 0, 0);
    }

//--------------------------------------------------------------------------
//  资源解析
//--------------------------------------------------------------------------
    public final void load(byte[] data)
    {
        if (data != null)
        {
            try
            {
                formatFlags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);
                int pos = 8;
                frameCount = (short) ((data[6] & 0xFF) + ((data[7] & 0xFF) << 8));
                if (frameCount > 0)
                {
                    if ((formatFlags & 0x20) != 0)
                    {
                        frameOffsetXs = new short[frameCount];
                        frameOffsetYs = new short[frameCount];
                    }
                    frameWidths = new short[frameCount];
                    frameHeights = new short[frameCount];
                    if ((formatFlags & 4) != 0)
                    {
                        tileFlags = new byte[frameCount];
                    }
                    boolean hasColor = false;
                    boolean hasOffset = false;
                    boolean hasSize = false;
                    short[][] shapes = null;
                    int shapeDataSize = 0;
                    int shapeCount = 0;
                    for (int i = 0; i < frameCount; i++)
                    {
                        boolean hasArc;
                        boolean hasGradient;
                        boolean hasTriangle;
                        int type = data[pos] & 0xFF;
                        if (type == 0)
                        { // 位图帧
                            pos++;
                            if ((formatFlags & 4) != 0)
                            {
                                tileFlags[i] = data[pos];
                                pos++;
                            }
                            hasColor = false;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            hasOffset = true;
                            hasTriangle = false;
                        }
                        else if (type == 255 || type == 254 || type == 248)
                        {
                            ensureFrameTypes(frameCount);
                            frameTypes[i] = (byte) (type == 255 ? 1 : type == 254 ? 2 : 8);
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            pos++;
                            hasOffset = false;
                            hasTriangle = false;
                        }
                        else if (type == 253)
                        {
                            ensureFrameTypes(frameCount);
                            frameTypes[i] = 5;
                            hasColor = false;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            pos++;
                            hasOffset = false;
                            hasTriangle = false;
                        }
                        else if (type == 252 || type == 251)
                        {
                            ensureFrameTypes(frameCount);
                            frameTypes[i] = (byte) (type == 252 ? 3 : 4);
                            hasArc = true;
                            hasColor = true;
                            hasSize = true;
                            hasGradient = false;
                            pos++;
                            hasOffset = false;
                            hasTriangle = false;
                        }
                        else if (type == 250 || type == 249)
                        {
                            ensureFrameTypes(frameCount);
                            frameTypes[i] = (byte) (type == 250 ? 6 : 7);
                            hasColor = true;
                            hasSize = false;
                            hasArc = false;
                            hasGradient = false;
                            pos++;
                            hasOffset = false;
                            hasTriangle = true;
                        }
                        else if (type == 247)
                        {
                            ensureFrameTypes(frameCount);
                            frameTypes[i] = 9;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = true;
                            pos++;
                            hasOffset = false;
                            hasTriangle = false;
                        }
                        else
                        {
                            hasTriangle = false;
                            hasGradient = false;
                            hasArc = false;
                        }
                        if (hasColor)
                        {
                            cellColors[i] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                        }
                        if (hasGradient)
                        {
                            if (shapes == null) shapes = new short[frameCount][];
                            short[] shape = new short[3];
                            int value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                            shape[0] = (short) value;
                            shape[1] = (short) (value >> 16);
                            shape[2] = data[pos++];
                            shapes[i] = shape;
                            shapeCount++;
                            shapeDataSize += 3;
                        }
                        if (hasOffset && (formatFlags & 0x20) != 0)
                        {
                            frameOffsetXs[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            frameOffsetYs[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        if (hasSize)
                        {
                            if ((formatFlags & 0x10) == 0)
                            {
                                frameWidths[i] = (short) (data[pos++] & 0xFF);
                                frameHeights[i] = (short) (data[pos++] & 0xFF);
                            }
                            else
                            {
                                frameWidths[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                frameHeights[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            }
                        }
                        if (hasArc)
                        {
                            if (shapes == null) shapes = new short[frameCount][];
                            short[] shape = new short[2];
                            shape[0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            shape[1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            shapes[i] = shape;
                            shapeCount++;
                            shapeDataSize += 2;
                        }
                        if (hasTriangle)
                        {
                            if (shapes == null) shapes = new short[frameCount][];
                            short[] shape = new short[4];
                            shape[0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            shape[1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            shape[2] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            shape[3] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            shapes[i] = shape;
                            shapeCount++;
                            shapeDataSize += 4;
                        }
                    }
                    if (shapeCount > 0)
                    {
                        // 把形状参数合并到一个数组，并建立索引
                        shapeData = new short[shapeDataSize];
                        shapeIndex = new short[shapeCount << 1];
                        int n = 0;
                        int offset = 0;
                        for (short f = 0; f < frameCount; f++)
                        {
                            int size;
                            if (frameTypes[f] != 3 && frameTypes[f] != 4)
                            {
                                if (frameTypes[f] != 6 && frameTypes[f] != 7)
                                {
                                    size = frameTypes[f] == 9 ? 3 : -1;
                                }
                                else
                                {
                                    size = 4;
                                }
                            }
                            else
                            {
                                size = 2;
                            }
                            if (size > 0)
                            {
                                shapeIndex[n << 1] = f;
                                shapeIndex[(n << 1) + 1] = (short) offset;
                                for (int k = 0; k < size; k++)
                                {
                                    shapeData[offset] = shapes[f][k];
                                    offset = (short) (offset + 1);
                                }
                                shapes[f] = null;
                                n++;
                            }
                        }
                    }
                }
                short cellTotal = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (cellTotal > 0)
                {
                    if ((formatFlags & FMT_WIDE_IDX) != 0)
                    {
                        cellImagesShort = new short[cellTotal];
                    }
                    else
                    {
                        cellImages = new byte[cellTotal];
                    }
                    cellOffsetXs = new short[cellTotal];
                    cellOffsetYs = new short[cellTotal];
                    cellFlags = new byte[cellTotal];
                    if ((formatFlags & 0x4000) != 0)
                    {
                        cellLayers = new byte[cellTotal];
                    }
                    for (int i = 0; i < cellTotal; i++)
                    {
                        if ((formatFlags & FMT_WIDE_IDX) != 0)
                        {
                            cellImagesShort[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        else
                        {
                            cellImages[i] = data[pos++];
                        }
                        if ((formatFlags & FMT_WIDE_COORDS) == 0)
                        {
                            cellOffsetXs[i] = data[pos++];
                            cellOffsetYs[i] = data[pos++];
                        }
                        else
                        {
                            cellOffsetXs[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            cellOffsetYs[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        if ((formatFlags & 0x4000) != 0)
                        {
                            cellLayers[i] = data[pos++];
                        }
                        cellFlags[i] = data[pos++];
                    }
                }
                if ((formatFlags & 0x8000) != 0)
                {
                    short rectCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    if ((formatFlags & FMT_WIDE_COORDS) == 0)
                    {
                        frameRects = new byte[rectCount << 2];
                        System.arraycopy(data, pos, frameRects, 0, rectCount << 2);
                        pos = (rectCount << 2) + pos;
                    }
                    else
                    {
                        frameRectsShort = new short[rectCount << 2];
                        int size = rectCount << 2;
                        for (int i = 0; i < size; i++)
                        {
                            frameRectsShort[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                }
                short frameTotal = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (frameTotal > 0)
                {
                    if ((formatFlags & 0x800) != 0)
                    {
                        cellCountShorts = new short[frameTotal];
                    }
                    else
                    {
                        cellCountBytes = new byte[frameTotal];
                    }
                    cellStart = new short[frameTotal];
                    if ((formatFlags & 0x8000) != 0)
                    {
                        frameStart = new short[frameTotal + 1];
                    }
                    short rectIndex = 0;
                    for (int i = 0; i < frameTotal; i++)
                    {
                        if ((formatFlags & 0x800) != 0)
                        {
                            cellCountShorts[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        else
                        {
                            cellCountBytes[i] = data[pos++];
                        }
                        cellStart[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        if ((formatFlags & 0x8000) != 0)
                        {
                            frameStart[i] = rectIndex;
                            rectIndex += data[pos++];
                        }
                    }
                    if ((formatFlags & 0x8000) != 0)
                    {
                        frameStart[frameStart.length - 1] = rectIndex;
                    }
                    if ((formatFlags & 0x1000) == 0)
                    {
                        int size = frameTotal << 2;
                        if ((formatFlags & FMT_WIDE_COORDS) == 0)
                        {
                            cellRects = new byte[size];
                            for (int i = 0; i < size; i++)
                            {
                                cellRects[i] = data[pos++];
                            }
                        }
                        else
                        {
                            cellRectsShort = new short[size];
                            for (int i = 0; i < size; i++)
                            {
                                cellRectsShort[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            }
                        }
                    }
                }
                short animCellTotal = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (animCellTotal > 0)
                {
                    if ((formatFlags & 0x200000) != 0)
                    {
                        cellSourceShorts = new short[animCellTotal];
                    }
                    else
                    {
                        cellSourceBytes = new byte[animCellTotal];
                    }
                    cellMisc = new byte[animCellTotal];
                    cellDx = new short[animCellTotal];
                    cellDy = new short[animCellTotal];
                    cellFlipBits = new byte[animCellTotal];
                    for (int i = 0; i < animCellTotal; i++)
                    {
                        if ((formatFlags & 0x200000) != 0)
                        {
                            cellSourceShorts[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        else
                        {
                            cellSourceBytes[i] = data[pos++];
                        }
                        cellMisc[i] = data[pos++];
                        if ((formatFlags & 0x40000) == 0)
                        {
                            cellDx[i] = data[pos++];
                            cellDy[i] = data[pos++];
                        }
                        else
                        {
                            cellDx[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            cellDy[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        cellFlipBits[i] = data[pos++];
                    }
                }
                short animTotal = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (animTotal > 0)
                {
                    frameTypeCodes = new byte[animTotal];
                    frameCellIndex = new short[animTotal];
                    for (int i = 0; i < animTotal; i++)
                    {
                        frameTypeCodes[i] = data[pos++];
                        frameCellIndex[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                if (frameCount > 0)
                {
                    if ((formatFlags & 0x1000000) != 0 && pos < data.length)
                    {
                        short paletteFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        layerCount = data[pos++] & 0xFF;
                        paletteSize = data[pos++] & 0xFF;
                        if (paletteSize == 0)
                        {
                            paletteSize = 256;
                        }
                        if (palettes == null)
                        {
                            palettes = new int[16][];
                        }
                        for (int l = 0; l < layerCount; l++)
                        {
                            palettes[l] = new int[paletteSize];
                            if (paletteFormat == -30584)
                            { // ARGB8888
                                for (int c = 0; c < paletteSize; c++)
                                {
                                    int value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                                    if ((~0xFFFFFF & value) != -16777216)
                                    {
                                        hasAlpha = true;
                                        if ((~0xFFFFFF & value) != 0)
                                        {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    palettes[l][c] = value;
                                }
                            }
                            else if (paletteFormat == 17476)
                            { // ARGB4444
                                for (int c = 0; c < paletteSize; c++)
                                {
                                    short v = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                    if ((0xF000 & v) != 61440)
                                    {
                                        hasAlpha = true;
                                        if ((0xF000 & v) != 0)
                                        {
                                            hasPartialAlpha = true;
                                        }
                                    }
                                    palettes[l][c] = v & 0xF | ((0xF000 & v) << 16 | (0xF000 & v) << 12
                                            | (v & 0xF00) << 12 | (v & 0xF00) << 8 | (v & 0xF0) << 8
                                            | (v & 0xF0) << 4 | (v & 0xF) << 4);
                                }
                            }
                            else if (paletteFormat == 21781)
                            { // ARGB1555
                                for (int c = 0; c < paletteSize; c++)
                                {
                                    short v = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                    int alpha = -16777216;
                                    if ((0x8000 & v) != 32768)
                                    {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int color = alpha | (v & 0x7C00) << 9 | (v & 0x3E0) << 6 | (v & 0x1F) << 3;
                                    if (color == 16253176)
                                    {
                                        color = 16711935;
                                    }
                                    palettes[l][c] = color;
                                }
                            }
                            else if (paletteFormat == 25861)
                            { // RGB565
                                for (int c = 0; c < paletteSize; c++)
                                {
                                    short v = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                    int alpha = -16777216;
                                    if ((0xFFFF & v) == 63519)
                                    {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int color = alpha | (0xF800 & v) << 8 | (v & 0x7E0) << 5 | (v & 0x1F) << 3;
                                    if (color == 16253176)
                                    {
                                        color = 16711935;
                                    }
                                    palettes[l][c] = color;
                                }
                            }
                            else if (paletteFormat == -30712)
                            { // RGB888，品红为透明色
                                hasPartialAlpha = false;
                                for (int c = 0; c < paletteSize; c++)
                                {
                                    int value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16);
                                    if (value == 16711935)
                                    {
                                        hasAlpha = true;
                                    }
                                    else
                                    {
                                        value |= 0xFF000000;
                                    }
                                    palettes[l][c] = value;
                                }
                            }
                        }
                        compressionType = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        if (compressionType == -23978 || compressionType == -23198)
                        {
                            hasAlpha = true;
                            hasPartialAlpha = true;
                        }
                        if (compressionType == 25840 || compressionType == -22976)
                        {
                            int bits = paletteSize - 1;
                            indexMask = 1;
                            indexShift = 0;
                            while (bits != 0)
                            {
                                bits >>= 1;
                                indexMask <<= 1;
                                indexShift++;
                            }
                            indexMask--;
                        }
                        if (frameCount > 0)
                        {
                            // 先计算各帧像素数据的偏移，再拷贝
                            pixelOffsets = new int[frameCount];
                            int offset = 0;
                            int scan = pos;
                            for (int i = 0; i < frameCount; i++)
                            {
                                int size;
                                if ((formatFlags & 0x80) != 0)
                                {
                                    size = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8) + ((data[scan++] & 0xFF) << 16) + ((data[scan++] & 0xFF) << 24);
                                }
                                else
                                {
                                    size = (short) ((data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8));
                                }
                                pixelOffsets[i] = offset;
                                offset += size;
                                scan += size;
                            }
                            pixelData = new byte[offset];
                            for (int i = 0; i < frameCount; i++)
                            {
                                int size;
                                if ((formatFlags & 0x80) != 0)
                                {
                                    size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                                }
                                else
                                {
                                    size = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                                }
                                System.arraycopy(data, pos, pixelData, getPixelOffset(i), size);
                                pos += size;
                            }
                        }
                    }
                    paletteMaps = new short[16][];
                    paletteIndex = -1;
                    if ((formatFlags & 0x1000) != 0)
                    {
                        // 由单元计算每帧的包围盒
                        int frames = getFrameTotal();
                        if (frames > 0)
                        {
                            if ((formatFlags & FMT_WIDE_COORDS) == 0 && (stateFlags & 4) == 0)
                            {
                                cellRects = new byte[frames << 2];
                                int o = 0;
                                for (int i = 0; i < frames; i++)
                                {
                                    measureRectAt(frameBounds, i, 0, 0, 0);
                                    cellRects[o++] = (byte) frameBounds[0];
                                    cellRects[o++] = (byte) frameBounds[1];
                                    cellRects[o++] = (byte) (frameBounds[2] - frameBounds[0]);
                                    cellRects[o++] = (byte) (frameBounds[3] - frameBounds[1]);
                                }
                            }
                            else
                            {
                                cellRectsShort = new short[frames << 2];
                                int o = 0;
                                for (int i = 0; i < frames; i++)
                                {
                                    measureRectAt(frameBounds, i, 0, 0, 0);
                                    cellRectsShort[o++] = (short) frameBounds[0];
                                    cellRectsShort[o++] = (short) frameBounds[1];
                                    cellRectsShort[o++] = (short) (frameBounds[2] - frameBounds[0]);
                                    cellRectsShort[o++] = (short) (frameBounds[3] - frameBounds[1]);
                                }
                            }
                        }
                    }
                    else if ((stateFlags & 4) != 0)
                    {
                        stateFlags &= ~4;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public final int getCellMisc(int anim, int aframe)
    {
        return cellMisc[frameCellIndex[anim] + aframe] & 0xFF;
    }

    final int getCellFlipBits(int anim, int aframe)
    {
        return cellFlipBits[frameCellIndex[anim] + aframe] & 0x0F;
    }

    final String wrapString(String s, int maxLen)
    {
        String result = "";
        short[] lineResult = wrapText(s, maxLen, false);
        short ix = 0;
        for (int i = 0; i < lineResult[0]; i++)
        {
            if (ix != 0 && (ix >= s.length() || s.charAt(ix) != '\n'))
                result += "\n";
            result += s.substring(ix, lineResult[(i * 3) + 1]);
            ix = lineResult[(i * 3) + 1];
        }
        return result;
    }

//--------------------------------------------------------------------------
//  核心渲染方法
//--------------------------------------------------------------------------
    public final void drawCells(p g, int frame, int x, int y, int reflection, int z, int h)
    {
        int num = getCellCount(frame);
        if (num > 0)
        {
            for (int i = 0; i < num; i++)
            {
                int idx = cellStart[frame] + i;
                int cellFlag = cellFlags[idx] & 0xFF;
                int imgIdx = (formatFlags & FMT_WIDE_IDX) != 0 ? cellImagesShort[idx] : cellImages[idx] & 0xFF;
                if ((formatFlags & 0x4000) != 0 && (stateFlags & 0x10) == 0)
                {
                    currentLayer = cellLayers[idx] & 0xFF;
                }
                int src = (cellFlag & 0x10) == 0 && paletteIndex >= 0 ? paletteMaps[paletteIndex][imgIdx] : imgIdx;
                int fw = 0;
                int fh = 0;
                if ((cellFlag & 0x10) == 0)
                {
                    fw = getFrameWidth(src);
                    fh = getFrameHeight(src);
                }
                short cx = cellOffsetXs[idx];
                short cy = cellOffsetYs[idx];
                int dispW;
                int dispH;
                if ((cellFlag & 4) != 0)
                {
                    dispH = fw;
                    dispW = fh;
                }
                else
                {
                    dispH = fh;
                    dispW = fw;
                }
                // 组合翻转位
                int px;
                if ((reflection & 1) != 0)
                {
                    cellFlag = transformFlipX[cellFlag & 7] | cellFlag & ~7;
                    px = -cx - dispW;
                }
                else
                {
                    px = cx;
                }
                int py;
                if ((reflection & 2) != 0)
                {
                    cellFlag = transformFlipY[cellFlag & 7] | cellFlag & ~7;
                    py = -cy - dispH;
                }
                else
                {
                    py = cy;
                }
                int ox;
                int oy;
                if ((reflection & 4) != 0)
                {
                    cellFlag = cellFlag & ~7 | transformRot90[cellFlag & 7];
                    ox = -py - dispH;
                    oy = px;
                }
                else
                {
                    ox = px;
                    oy = py;
                }
                if (GLLib.hasEffect(13) && measureMode != 1)
                {
                    int scaleWidth = GLLib.getScaleX();
                    int scaleHeight = GLLib.getScaleY();
                    ox = ox * scaleWidth / 100;
                    oy = oy * scaleHeight / 100;
                }
                int dx = x + ox;
                int dy = y + oy;
                if ((cellFlag & 0x10) != 0)
                {
                    drawCells(g, src, dx, dy, cellFlag & 0xF, z, h);
                }
                else
                {
                    drawCell(g, imgIdx, dx, dy, cellFlag & 0xF);
                }
            }
        }
    }

    final int getCellDx(int anim, int aframe)
    {
        return cellDx[frameCellIndex[anim] + aframe];
    }

    final int getCellDy(int anim, int aframe)
    {
        return cellDy[frameCellIndex[anim] + aframe];
    }

    final void drawNumber(p g, int num, int x, int y, int anchor)
    {
        char[] numBuf = numberChars;
        if (numBuf == null)
        {
            numBuf = new char[33];
            numberChars = numBuf;
        }
        int length = numBuf.length;
        int posN = length - 1;
        boolean negative = num < 0;
        if (!negative)
        {
            num = -num;
        }
        // 以负数形式逐位取数字
        while (num <= -10)
        {
            numBuf[posN] = (char) (48 - num % 10);
            num /= 10;
            posN--;
        }
        numBuf[posN] = (char) (48 - num);
        while (length - posN < 0)
        {
            posN--;
            numBuf[posN] = '0';
        }
        if (negative)
        {
            posN--;
            numBuf[posN] = '-';
        }
        int prevStart = textStart;
        int prevEnd = textEnd;
        textStart = posN;
        textEnd = length;
        drawTextChars(g, null, numberChars, x, y, anchor, true);
        textStart = prevStart;
        textEnd = prevEnd;
    }

    final int getCellHeight(int frame)
    {
        return (formatFlags & FMT_WIDE_COORDS) == 0 && (stateFlags & 4) == 0 ? cellRects[(frame << 2) + 3] & 0xFF : cellRectsShort[(frame << 2) + 3] & 0xFFFF;
    }

    final int getCellSource(int anim, int aframe)
    {
        int ci = frameCellIndex[anim] + aframe;
        return (formatFlags & 0x200000) != 0 ? cellSourceShorts[ci] : cellSourceBytes[ci] & 0xFF;
    }

    final int getCellX(int frame)
    {
        return (formatFlags & FMT_WIDE_COORDS) == 0 && (stateFlags & 4) == 0 ? cellRects[frame << 2] : cellRectsShort[frame << 2];
    }

    final int getCellY(int frame)
    {
        return (formatFlags & FMT_WIDE_COORDS) == 0 && (stateFlags & 4) == 0 ? cellRects[(frame << 2) + 1] : cellRectsShort[(frame << 2) + 1];
    }

    public final void setLayer(int layer)
    {
        if (layer < layerCount && layer >= 0)
        {
            currentLayer = layer;
        }
    }

    final void unload()
    {
        int i = 0;
        frameOffsetYs = null;
        frameOffsetXs = null;
        frameWidths = null;
        frameHeights = null;
        cellImagesShort = null;
        cellImages = null;
        cellCountShorts = null;
        cellCountBytes = null;
        cellSourceShorts = null;
        cellSourceBytes = null;
        frameTypeCodes = null;
        cellStart = null;
        cellRects = null;
        cellRectsShort = null;
        frameRects = null;
        frameRectsShort = null;
        frameStart = null;
        frameCellIndex = null;
        if (paletteMaps != null)
        {
            for (int j = 0; j < paletteMaps.length; j++)
            {
                paletteMaps[j] = null;
            }
            paletteMaps = null;
        }
        if (palettes != null)
        {
            for (int j = 0; j < palettes.length; j++)
            {
                palettes[j] = null;
            }
            palettes = null;
        }
        if ((stateFlags & 1) != 0)
        {
            if (cachedPixels != null)
            {
                for (int j = 0; j < cachedPixels.length; j++)
                {
                    if (cachedPixels[j] != null)
                    {
                        for (int k = 0; k < cachedPixels[j].length; k++)
                        {
                            cachedPixels[j][k] = null;
                        }
                        cachedPixels[j] = null;
                    }
                }
                cachedPixels = null;
            }
        }
        else if (cachedImages != null)
        {
            for (int j = 0; j < cachedImages.length; j++)
            {
                cachedImages[j] = null;
            }
            cachedImages = null;
        }
        if (cachedIndices != null)
        {
            for (; i < cachedIndices.length; i++)
            {
                cachedIndices[i] = null;
            }
            cachedIndices = null;
        }
    }

    public final void updateLineGap()
    {
        lineGap = getCellOffsetY(0, 2) - getCellOffsetY(0, 1);
    }
}
