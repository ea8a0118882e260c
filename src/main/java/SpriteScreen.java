/*
 * Draws a game screen on a fixed 240 by 320 pixel canvas: text in one system font, images from a
 * 64-slot table, shapes, and a bar transition. Most drawing methods have a Scaled form that first
 * converts screen units to pixels. init must run first, since it waits for the screen to become
 * active before creating the painter all drawing uses. Images come from PNG resources or from raw
 * indexed pixels that writePng wraps as a PNG through static buffer state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class SpriteScreen extends CanvasScreen2
{
    /**
     * Colours chosen by drawTextAt's colour index; an index outside 0 to 7 falls back to entry 0.
     */
    public static final int[] PALETTE = new int[] { 16777215, 16711680, 255, 65280, 8355711, 10460928, 16776960, 0 };
    /**
     * Write cursor shared by writePng and writeInt; since this and the next three fields are
     * static, only one PNG can be built at a time across all instances.
     */
    public static int pngPos;
    public static int chunkStart;
    public static int pngLength;
    public static byte[] pngBuffer;
    /**
     * Template copied first by writePng, which then patches the low 16 bits of width into offsets
     * 18 and 19 and of height into 22 and 23.
     */
    public static byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
    public static byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    public Image pngResult;
    public int state = 0;
    public String[] wrapBuffer = new String[20];
    public GameEngine context;
    public GameCanvasController controller;
    public Painter painter;
    /**
     * Image table indexed by image id; findFreeSlot never hands out slot 0 and drawFrame never
     * draws it.
     */
    public Image[] images = new Image[64];
    public boolean ready = false;
    public Font font;
    public boolean shadowText = false;
    /**
     * While set, drawTextAt draws nothing unless bit 8 of Painter.flags is set.
     */
    public boolean suspended = false;
    public int fadeLevel;
    /**
     * 0 means no transition; 1 counts fadeLevel down from 8 (fully covered), any other value
     * counts up from 0 (clear).
     */
    public int fadeMode;

    public SpriteScreen(boolean enabled)
    {
        super(enabled);
    }

    /**
     * Must run before drawing: waitForLoad blocks until the screen is active and only then is the
     * painter created; the controller is read again afterwards so the screen keeps the one the
     * engine holds after loading.
     */
    public void init(GameEngine engine)
    {
        this.context = engine;
        this.controller = this.context.controller;
        this.waitForLoad();
        this.painter = this.createGraphics();
        this.controller = this.context.controller;
    }

    /**
     * Registers this screen with AppManager and polls every 50 ms until isActive is true, ignoring
     * interruptions; it never returns if the screen never becomes active.
     */
    public void waitForLoad()
    {
        AppManager.asController(this.context);
        AppManager.setScene(this);
        this.setFullscreen(true);

        while (!this.isActive())
        {
            try
            {
                Thread.sleep(50L);
            }
            catch (Throwable ignored)
            {
                ;
            }
        }
    }

    public void loadFont()
    {
        // Zero arguments are the MIDP system face, plain style and medium size; every fontId
        // parameter below is ignored and this one font is used.
        this.font = Font.getFont(0, 0, 0);
    }

    public int fontHeight(int fontId)
    {
        return this.font.getHeight() + 2;
    }

    public int textWidth(String text, int fontId)
    {
        return this.font.stringWidth(text);
    }

    public int textWidthUnits(String text, int fontId)
    {
        return this.toUnitsScaled(this.textWidth(text, fontId));
    }

    public int fontHeightUnits(int fontId)
    {
        return this.toUnitsScaled(this.fontHeight(fontId));
    }

    public void drawFrame(int imageId, int x, int y, int width, int height, int srcX, int srcY, boolean mirrored)
    {
        Image image = this.images[imageId];
        if (imageId != 0)
        {
            Painter target = this.painter;
            // Frames lying wholly outside the 240 by 320 screen are skipped.
            if (x + width >= 0 && x < 240 && y + height >= 0 && y < 320)
            {
                if (mirrored)
                {
                    target.drawRegion(this.images[imageId], srcX, srcY, width, height, 2, x, y, 0);
                }
                else
                {
                    // Clipping to the destination and shifting the whole image puts the source
                    // region there: srcX 32 at x 100 draws the image at 68. The full-screen clip
                    // is restored so later drawing isn't cut.
                    target.setClip(x, y, width, height);
                    target.drawImage(this.images[imageId], x - srcX, y - srcY, 0);
                    target.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    public void drawImage(int imageId, int x, int y)
    {
        Painter target = this.painter;
        target.setClip(0, 0, 240, 320);
        target.drawImage(this.images[imageId], x, y, 0);
    }

    public void drawImageScaled(int imageId, int x, int y)
    {
        Painter target = this.painter;
        target.setClip(0, 0, 240, 320);
        target.drawImage(this.images[imageId], this.unitsToX(x), this.unitsToY(y), 0);
    }

    /**
     * Alignment bits are tested in order and later ones win: 2 right-aligns against 240 pixels, 1
     * centres (overriding 2), 4 sets y to (320 - y) halved, so y 20 becomes 150, 8 puts the text's
     * top one and a half line heights above the bottom and 16 two line heights above it.
     */
    public void drawText(String text, int fontId, int align, int color, int x, int y)
    {
        this.textWidth(text, fontId);
        Painter target = this.painter;
        int drawX = x;
        int drawY = y;

        if ((align & 2) != 0)
        {
            drawX = 240 - this.textWidth(text, fontId);
        }

        if ((align & 1) != 0)
        {
            // -1 centres the text horizontally in drawTextAt
            drawX = -1;
        }

        if ((align & 4) != 0)
        {
            drawY = 320 - y >> 1;
        }

        if ((align & 8) != 0)
        {
            drawY = 320 - this.fontHeight(fontId) * 3 / 2;
        }

        if ((align & 16) != 0)
        {
            drawY = 320 - (this.fontHeight(fontId) << 1);
        }

        this.drawTextAt(text, drawX, drawY, target, fontId, color);
    }

    public void drawTextScaled(String text, int fontId, int align, int color, int x, int y)
    {
        this.drawText(text, fontId, align, color, this.unitsToX(x), this.unitsToY(y));
    }

    /**
     * x of -1 centres: a 100 pixel wide string starts at (240 - 100) / 2 = 70.
     */
    public void drawTextAt(String text, int x, int y, Painter target, int fontId, int colorIndex)
    {
        if (!this.suspended || (Painter.flags & 8) != 0)
        {
            if (colorIndex >= PALETTE.length || colorIndex < 0)
            {
                colorIndex = 0;
            }

            int color = PALETTE[colorIndex];

            if (x == -1)
            {
                x = 240 - this.textWidth(text, fontId) >> 1;
            }

            // '%' is drawn as ':'; wrapText splits on "::" before this runs, so "%%" shows a colon
            // pair without forcing a line break.
            if (text.indexOf(37) >= 0)
            {
                text = text.replace('%', ':');
            }

            // The outline goes down first in a fixed dark colour at the four diagonal neighbours,
            // one pixel up, right and down, and two pixels in each direction; the text is then
            // drawn on top.
            if (this.shadowText)
            {
                target.setColor(5570560);

                for (int dx = -1; dx <= 1; ++dx)
                {
                    for (int dy = -1; dy <= 1; ++dy)
                    {
                        if (dx != 0 && dy != 0)
                        {
                            target.drawString(text, x + dx, y + dy, 4 | 16);
                        }
                    }
                }

                target.drawString(text, x, y - 1, 4 | 16);
                target.drawString(text, x + 1, y, 4 | 16);
                target.drawString(text, x, y + 1, 4 | 16);
                target.drawString(text, x - 2, y, 4 | 16);
                target.drawString(text, x, y - 2, 4 | 16);
                target.drawString(text, x + 2, y, 4 | 16);
                target.drawString(text, x, y + 2, 4 | 16);
            }

            target.setColor(color);
            target.drawString(text, x, y, 4 | 16);
        }
    }

    /**
     * For one line the width is the text's own width in units; for several lines it is boxWidth
     * and the height is line height times line count, so three 4369-unit lines give 13107.
     */
    public int measureText(String text, int fontId, int boxWidth)
    {
        int lineHeight = this.fontHeightUnits(fontId);
        int lineCount = this.wrapText(text, this.wrapBuffer, fontId, boxWidth);
        int height;
        int width;

        if (lineCount > 1)
        {
            height = lineHeight * lineCount;
            width = boxWidth;
        }
        else
        {
            height = lineHeight;
            width = this.toUnitsScaled(this.textWidth(text, fontId));
        }

        // width in the high 16 bits, height in the low 16 bits
        return width << 16 & ~0xffff | height & 0xffff;
    }

    public int drawWrappedTextBox(String text, int fontId, int align, int color, int x, int y, int boxWidth)
    {
        // Converts unit position and box width to pixels, then turns the returned pixel y below
        // the last line back into units.
        return this.toUnitsAlt(this.drawWrappedText(text, fontId, align, color, this.unitsToX(x), this.unitsToY(y), this.unitsToWidth(boxWidth)));
    }

    /**
     * Mode 0 ends any transition at once, since updateFade then does nothing.
     */
    public void setTransition(int mode)
    {
        this.fadeMode = mode;

        if (mode == 1)
        {
            this.fadeLevel = 8;
        }
        else
        {
            this.fadeLevel = 0;
        }

        this.painter.reset();
        this.painter.refresh();
    }

    public void renderFrame()
    {
        Painter target = this.painter;
        target.setClip(0, 0, 240, 320);
        target.setColor(0);
        // Bars are drawn after the scene and before presentFrame flushes, so they cover it in the
        // same frame.
        this.updateFade();
        this.presentFrame();
    }

    public void showSplash(Image image)
    {
        this.painter.drawImage(image, (240 - image.getWidth()) / 2, (320 - image.getHeight()) / 2, 20);
        this.drawMessages(65540);
    }

    /**
     * Draws four black bars whose thickness scales with fadeLevel, then steps the level once per
     * call. 32768 units is half the width and 43690 units rounds to 160 pixels, half the height,
     * so at level 8 the bars meet; level 4 gives 60 pixel side bars and 80 pixel top and bottom
     * bars.
     */
    public void updateFade()
    {
        if (this.fadeMode != 0)
        {
            int sideWidth = 32768 * this.fadeLevel / 8;
            int sideHeight = 43690 * this.fadeLevel / 8;
            this.fillRectScaled(0, 0, 65536, sideHeight, 0);
            this.fillRectScaled(0, 87381 - sideHeight, 65536, sideHeight, 0);
            this.fillRectScaled(0, 0, sideWidth, 87381, 0);
            this.fillRectScaled(65536 - sideWidth, 0, sideWidth, 87381, 0);

            if (this.fadeMode == 1)
            {
                // Counting down, bars are drawn at levels 8 to 1; counting up, at 0 to 8, ending
                // with the level at 9.
                --this.fadeLevel;

                if (this.fadeLevel == 0)
                {
                    this.fadeMode = 0;
                }
            }
            else
            {
                ++this.fadeLevel;

                if (this.fadeLevel > 8)
                {
                    this.fadeMode = 0;
                }
            }
        }
    }

    /**
     * Draws the texts of slots 30 and 31 in font 1 and palette entry 0 at their unit positions;
     * flag 65536 right-aligns a text, otherwise it starts at slotX.
     */
    public void drawMessages(int flags)
    {
        this.context.menu.buildButtons(flags);

        for (int slot = 30; slot <= 31; ++slot)
        {
            if (this.context.menu.slotTexts[slot] != null)
            {
                int align = 0;

                if ((this.context.menu.slotFlags[slot] & 32768) != 0)
                {
                    align = 0;
                }

                if ((this.context.menu.slotFlags[slot] & 65536) != 0)
                {
                    align = 2;
                }

                this.drawTextScaled(this.context.menu.slotTexts[slot], 1, align, 0, this.context.menu.slotX[slot], this.context.menu.slotOffset[slot]);
            }
        }
    }

    /**
     * Lines step by fontHeight plus one more pixel; the return is the pixel y just below the last
     * line.
     */
    public int drawWrappedText(String text, int fontId, int align, int color, int x, int y, int boxWidth)
    {
        int lineHeight = this.fontHeight(fontId);
        String[] lines = new String[20];
        int lineCount = this.wrapText(text, lines, fontId, boxWidth);

        for (int line = 0; line < lineCount; ++line)
        {
            this.drawText(lines[line], fontId, align, color, x, y);
            y += lineHeight + 1;
        }

        lines = null;
        return y;
    }

    /**
     * Clears every entry of lines, fills it from index 0 and returns the count; lines must have
     * room for every line. A boxWidth of 0 means 240 pixels.
     */
    public int wrapText(String text, String[] lines, int fontId, int boxWidth)
    {
        String segment = null;
        int lineCount = 0;
        int index = lines.length;

        while (index-- != 0)
        {
            lines[index] = null;
        }

        lineCount = 0;

        if (boxWidth == 0)
        {
            boxWidth = 240;
        }

        String rest = text;
        int charsPerLine = boxWidth / this.textWidth("我", fontId);

        // "::" forces a line break
        while (rest.indexOf("::") != -1)
        {
            int breakIndex = rest.indexOf("::");
            segment = rest.substring(0, breakIndex);

            // Too-wide text is cut by character count from one reference glyph's width: a 240
            // pixel box and 16 pixel glyph give 15 characters per cut, so 40 such characters
            // become lines of 15, 15 and 10.
            while (this.textWidth(segment, fontId) > boxWidth)
            {
                charsPerLine = boxWidth / this.textWidth("中", fontId);
                lines[lineCount++] = segment.substring(0, charsPerLine);
                segment = segment.substring(charsPerLine);
            }

            if (segment != null)
            {
                lines[lineCount++] = segment;
            }

            // Skips the two break characters; text ending in "::" leaves an empty last line.
            rest = rest.substring(breakIndex + 2);
        }

        while (this.textWidth(rest, fontId) > boxWidth)
        {
            charsPerLine = boxWidth / this.textWidth("中", fontId);
            lines[lineCount++] = rest.substring(0, charsPerLine);
            rest = rest.substring(charsPerLine);
        }

        if (rest != null)
        {
            lines[lineCount++] = rest;
        }

        return lineCount;
    }

    public void resetScreen()
    {
        this.clearImages();
        this.loadFont();
    }

    public int imageWidthUnits(int imageId)
    {
        return this.toUnitsScaled(this.images[imageId].getWidth());
    }

    public int imageHeightUnits(int imageId)
    {
        return this.toUnitsScaled(this.images[imageId].getHeight());
    }

    public int imageWidth(int imageId)
    {
        return this.images[imageId].getWidth();
    }

    public int imageHeight(int imageId)
    {
        return this.images[imageId].getHeight();
    }

    public int loadImage(String name)
    {
        Image image = this.loadPng(name);
        int slot = this.findFreeSlot();
        this.images[slot] = image;
        return slot;
    }

    /**
     * Wraps raw indexed pixels as a PNG, stores the decoded image in the first free slot and
     * returns its id.
     */
    public int encodeAndStore(int width, int height, int colorCount, byte[] pixels, byte[] palette, int lastTransparent, int pixelOffset, int paletteOffset)
    {
        this.writePng(width, height, colorCount, pixels, palette, lastTransparent, pixelOffset, paletteOffset);
        int slot = this.findFreeSlot();
        this.images[slot] = this.pngResult;
        this.pngResult = null;
        return slot;
    }

    public void freeImage(int imageId)
    {
        if (this.images[imageId] != null)
        {
            this.images[imageId] = null;
        }
    }

    /**
     * Returns the first empty slot from 1 to 63, or 65535 when all are taken.
     */
    public int findFreeSlot()
    {
        for (int slot = 1; slot < 64; ++slot)
        {
            if (this.images[slot] == null)
            {
                return slot;
            }
        }

        return 65535;
    }

    public void clearImages()
    {
        for (int slot = 64; slot-- != 0; this.images[slot] = null)
        {
            ;
        }
    }

    // Units are 16.16 fractions of the 240 pixel screen width.
    public int unitsToX(int value)
    {
        // Rounds to the nearest pixel by adding one when bit 15, the first fractional bit, is set:
        // 410 units times 240 is 98400, 1.50 pixels, giving 2, while 300 units gives 72000 and
        // truncates to 1.
        int scaled = value * 240;

        if ((scaled & 32768) != 0)
        {
            scaled += 65536;
        }

        return scaled >> 16;
    }

    public int unitsToY(int value)
    {
        int scaled = value * 240;

        if ((scaled & 32768) != 0)
        {
            scaled += 65536;
        }

        return scaled >> 16;
    }

    public int unitsToWidth(int value)
    {
        int scaled = value * 240;

        if ((scaled & 32768) != 0)
        {
            scaled += 65536;
        }

        return scaled >> 16;
    }

    public void onKeyPress(int key)
    {
        if (this.controller != null)
        {
            this.controller.keyDown(key);
        }
    }

    public void onKeyRelease(int key)
    {
        if (this.controller != null)
        {
            this.controller.keyUp(key);
        }
    }

    public Image loadPng(String name)
    {
        byte[] data = null;
        name = (new StringBuffer(String.valueOf(name))).append(".png").toString();
        // The first call, without a buffer, gives the length that sizes the buffer; the second
        // fills it.
        int length = this.context.getDataLength(name, (byte[])null, true, 0, 0);
        data = new byte[length];
        this.context.getDataLength(name, data, false, length, 0);
        Image image = Image.createImage(data, 0, data.length);
        data = null;
        return image;
    }

    public int toUnits(int pixels)
    {
        return this.toUnitsScaled(pixels);
    }

    /**
     * Inputs must stay below 32768 or the shift overflows; 240 pixels gives exactly 65536.
     */
    public int toUnitsScaled(int pixels)
    {
        return (pixels << 16) / 240;
    }

    public int unitsToPixelsRound(int value)
    {
        int scaled = value * 240;

        if ((scaled & 65535) > 32767)
        {
            scaled += 65536;
        }

        return scaled >> 16;
    }

    public int toUnitsAlt(int pixels)
    {
        return this.toUnitsScaled(pixels);
    }

    // Builds an indexed-colour PNG in memory with an uncompressed (stored) zlib stream.
    public void writePng(int width, int height, int colorCount, byte[] pixels, byte[] palette, int lastTransparent, int pixelOffset, int paletteOffset)
    {
        byte[] alpha = new byte[256];
        // Exact size: 768 palette bytes, a filter byte plus width pixel bytes per row and 80 fixed
        // bytes; the alpha chunk adds 12 framing bytes plus lastTransparent + 1 values. A 16 by 16
        // image without alpha needs 768 + 17 * 16 + 80 = 1120.
        pngLength = 768 + (width + 1) * height + 80;

        if (lastTransparent > -1)
        {
            pngLength += 13 + lastTransparent;
        }

        pngBuffer = new byte[pngLength];

        for (int i = 0; i < pngHeader.length; ++i)
        {
            pngBuffer[i] = pngHeader[i];
        }

        pngBuffer[18] = (byte)(width >> 8 & 255);
        pngBuffer[19] = (byte)(width & 255);
        pngBuffer[22] = (byte)(height >> 8 & 255);
        pngBuffer[23] = (byte)(height & 255);
        pngPos = 29;
        writeInt(AppManager.crc32(pngBuffer, 12, 17));
        writeInt(768);
        chunkStart = pngPos;
        writeInt(1347179589);
        // Source triplets are in blue, green, red order and are written red, green, blue; the
        // palette chunk length is 768 whatever colorCount is.
        int paletteEnd = colorCount * 3 + paletteOffset;
        int color = 0;
        int pos = paletteOffset;

        while (pos < paletteEnd)
        {
            byte red = palette[pos + 2];
            byte green = palette[pos + 1];
            byte blue = palette[pos];

            // near-magenta entries become fully transparent
            if (red >= -8 && red <= -1 && green >= 0 && green <= 8 && blue >= -8 && blue <= -1)
            {
                alpha[color] = 0;
            }
            else
            {
                alpha[color] = -1;
            }

            pngBuffer[pngPos++] = red;
            pngBuffer[pngPos++] = green;
            pngBuffer[pngPos++] = blue;
            pos += 3;
            ++color;
        }

        // the palette chunk always holds 256 entries
        pngPos += 768 - colorCount * 3;
        // Unused entries keep the new buffer's zeros. The checksum runs from chunkStart, covering
        // chunk type and data but not the length field.
        writeInt(AppManager.crc32(pngBuffer, chunkStart, pngPos - chunkStart));

        // Only when lastTransparent is 0 or more; alpha entries at or beyond colorCount stay 0,
        // fully transparent.
        if (lastTransparent > -1)
        {
            writeInt(lastTransparent + 1);
            chunkStart = pngPos;
            writeInt(1951551059);

            for (int i = 0; i < lastTransparent + 1; ++i)
            {
                pngBuffer[pngPos++] = alpha[i];
            }

            writeInt(AppManager.crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        }

        // The chunk length adds 11 bytes: 2 stream header, 5 block header and 4 checksum bytes.
        // All data goes into one block, so (width + 1) * height must not exceed 65535.
        int dataLength = (width + 1) * height;
        writeInt(dataLength + 11);
        chunkStart = pngPos;
        writeInt(1229209940);
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // Block marker 1, then the length little-endian and its one's complement, each complement
        // byte taken from the byte two positions back.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte)(dataLength & 255);
        pngBuffer[pngPos++] = (byte)(dataLength >>> 8 & 255);
        pngBuffer[pngPos] = (byte)(~pngBuffer[pngPos - 2]);
        ++pngPos;
        pngBuffer[pngPos] = (byte)(~pngBuffer[pngPos - 2]);
        ++pngPos;
        int dataStart = pngPos;
        int source = pixelOffset;

        // Each row gets a 0 filter byte and width pixel bytes read in sequence from pixelOffset,
        // so pixels needs width * height bytes there.
        for (int row = 0; row < height; ++row)
        {
            pngBuffer[pngPos++] = 0;

            for (int column = 0; column < width; ++column)
            {
                pngBuffer[pngPos++] = pixels[source++];
            }
        }

        // Adler-32 checksum of the uncompressed data
        int sum1 = 1;
        int sum2 = 0;

        for (int i = 0; i < dataLength; ++i)
        {
            int next1 = sum1 + (pngBuffer[dataStart + i] & 255);
            int next2 = next1 + sum2;
            sum1 = next1 % 65521;
            sum2 = next2 % 65521;
        }

        writeInt(sum2 << 16 | sum1);
        writeInt(AppManager.crc32(pngBuffer, chunkStart, pngPos - chunkStart));

        for (int i = 0; i < pngTrailer.length; ++i)
        {
            pngBuffer[pngPos++] = pngTrailer[i];
        }

        this.pngResult = Image.createImage(pngBuffer, 0, pngLength);
        pngBuffer = null;
    }

    /**
     * Appends value big-endian at pngPos and advances it by four.
     */
    public static void writeInt(int value)
    {
        pngBuffer[pngPos++] = (byte)(value >>> 24 & 255);
        pngBuffer[pngPos++] = (byte)(value >>> 16 & 255);
        pngBuffer[pngPos++] = (byte)(value >>> 8 & 255);
        pngBuffer[pngPos++] = (byte)(value & 255);
    }

    public void drawSprite(int imageId, int x, int y, int width, int height, int srcX, int srcY, boolean mirrored)
    {
        this.drawFrame(imageId, this.unitsToX(x), this.unitsToY(y), this.unitsToWidth(width), this.unitsToWidth(height), this.unitsToWidth(srcX), this.unitsToWidth(srcY), mirrored);
    }

    public void fillRect(int x, int y, int width, int height, int color)
    {
        Painter target = this.painter;
        target.setColor(color);
        target.fillRect(x, y, width, height);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        Painter target = this.painter;
        target.setColor(color);
        target.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color)
    {
        Painter target = this.painter;
        target.setColor(color);
        target.drawLine(x1, y1, x2, y2);
    }

    public void drawLineScaled(int x1, int y1, int x2, int y2, int color)
    {
        this.drawLine(this.unitsToX(x1), this.unitsToY(y1), this.unitsToX(x2), this.unitsToY(y2), color);
    }

    public void drawRectOutline(int x, int y, int width, int height, int color)
    {
        Painter target = this.painter;
        target.setColor(color);
        target.drawRect(x, y, width, height);
    }

    public void fillRectScaled(int x, int y, int width, int height, int color)
    {
        this.fillRect(this.unitsToX(x), this.unitsToY(y), this.unitsToWidth(width), this.unitsToWidth(height), color);
    }

    public void fillTriangleScaled(int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        this.fillTriangle(this.unitsToX(x1), this.unitsToY(y1), this.unitsToX(x2), this.unitsToY(y2), this.unitsToX(x3), this.unitsToY(y3), color);
    }

    public void drawRectOutlineScaled(int x, int y, int width, int height, int color)
    {
        this.drawRectOutline(this.unitsToX(x), this.unitsToY(y), this.unitsToWidth(width), this.unitsToWidth(height), color);
    }
}
