import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    /**
     * Sprite sheet holding the rasterized glyphs.
     */
    public SpriteSheet texture;

    /**
     * Number of glyphs for the single-byte characters starting at 32
     */
    private int asciiCount;

    /**
     * Number of glyphs for the extended characters (encoded from 128 upwards)
     */
    private int extendedCount;

    /**
     * (asciiCount + extendedCount)
     */
    private int totalGlyphs;

    /**
     * Array of glyph widths, followed by the widths of the ligature pairs
     */
    private byte[] glyphWidths;

    /**
     * Advance of each encoded character byte
     */
    public byte[] charAdvances;

    /**
     * Array containing bitmap y offsets for all glyphs
     */
    private byte[] glyphYOffsets;

    /**
     * Pairs of (character key, two packed glyph codes) for characters drawn from two glyphs
     */
    private char[] ligaturePairs = null;

    /**
     * Height of a line
     */
    private int lineHeight;

    /**
     * Extra horizontal spacing between characters
     */
    private int baseSpacing;

    /**
     * Number of ligature pairs
     */
    private int pairCount;

    /**
     * Letter spacing during text rendering
     */
    private int extraSpacing;

    /**
     * Line gap which can be set dynamically
     */
    private int lineGap;

    /**
     * Shared randomiser for jitter
     */
    private Random random = new Random();

    int renderMode = -1;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    private void applyColor(int color) {
        applyColorWithAlpha(color, color, 255);
    }

    private void applyColorPair(int fg, int bg) {
        applyColorWithAlpha(fg, bg, 255);
    }

    private static int normalizeColor(int value) {
        // Negative values such as -1 (0xFFFFFFFF) keep only the low 24 bits, giving 0xFFFFFF.
        // Positive values pass unchanged, so they can carry bit 24.
        if (value < 0) {
            int r = value >> 16 & 0xff;
            int g = value >> 8 & 0xff;
            int b = value & 0xff;
            int rgb16 = b + (g << 8);
            return rgb16 + (r << 16);
        }
        return value;
    }

    private void applyColorWithAlpha(int fg, int bg, int alpha) {
        int fgRgb = normalizeColor(fg);
        int bgRgb = normalizeColor(bg);

        final int fgR = fgRgb >> 16 & 0xff;
        final int fgG = fgRgb >> 8 & 0xff;
        final int fgB = fgRgb & 0xff;
        final boolean boldFg = (fgRgb & 0x1000000) > 0;

        final int bgR = bgRgb >> 16 & 0xff;
        final int bgG = bgRgb >> 8 & 0xff;
        final int bgB = bgRgb & 0xff;

        // Colour is applied only in render mode 1. Other modes leave the texture untouched.
        if (renderMode == 1) {
            // reduce each channel to 5 bits
            final int r5 = (fgR + 1) >> 3;
            final int g5 = (fgG + 1) >> 3;
            final int b5 = (fgB + 1) >> 3;
            // (c + 1) >> 3 maps 0..255 to 0..32. For example, 255 becomes 32 and 6 becomes 0. Bit
            // 24 carries the bold flag into the packed foreground.
            final int fgPacked = (r5 << 16) + (g5 << 8) + b5 + (boldFg ? 0x1000000 : 0);

            final int r5b = (bgR + 1) >> 3;
            final int g5b = (bgG + 1) >> 3;
            final int b5b = (bgB + 1) >> 3;
            final int bgPacked = (r5b << 16) + (g5b << 8) + b5b;

            // With no texture yet, the colour goes to the shared static parameters, which the
            // large path relies on before SpriteSheet.create.
            if (texture == null) {
                SpriteSheet.setParams(fgPacked, bgPacked, 0, alpha);
            } else {
                texture.clearOverlays();
                texture.setTransform(fgPacked, bgPacked, 0, alpha, 0x10);
            }
        }
    }

    /**
     * Creates a new bitmap font from a font data block and a glyph texture.
     * @param resourceId Id of the font data block
     * @param textureId Id of the glyph texture
     * @param color Tint colour, or -1 for none
     * @param bgColor Second colour passed along with the tint
     * @param useLarge Whether the texture is created in mode 80 instead of a framed mode 20 texture
     */
    public BitmapFont(int resourceId, int textureId, int color, int bgColor, boolean useLarge) {
        // A size of -1 selects the mode 80 texture. Otherwise the texture is framed at 32.
        if (useLarge) {
            initFont(resourceId, textureId, color, bgColor, -1, null);
        } else {
            initFont(resourceId, textureId, color, bgColor, 32, null);
        }
    }

    private void initFont(int resourceId, int textureId, int color, int bgColor, int size, BitmapFont source) {
        // The font data must load first, because renderMode is read by the colour code that
        // follows.
        loadResource(resourceId);
        createTexture(textureId, color, bgColor, size, source);
        if (renderMode == 4) {
            applyColor(color);
        }
    }

    private void createTexture(int textureId, int color, int bgColor, int size, BitmapFont source) {
        boolean useLarge = size == -1;
        // This flag forces the mode 80 texture whatever the caller asked for.
        if (BoxALMidlet.featureOneThirteen) {
            useLarge = true;
        }

        // In the large path, texture is cleared first so applyColorPair sets static parameters
        // before the texture is created. The framed path tints after the frames are set up.
        if (useLarge) {
            texture = null;
            if (color != -1) {
                applyColorPair(color, bgColor);
            }
            texture = SpriteSheet.create(textureId, 80);
        } else {
            texture = SpriteSheet.create(textureId, 20);
            if (source != null) {
                texture.copyFrom(source.texture);
            } else {
                texture.applyFrame(size);
            }
            if (color != -1) {
                applyColorPair(color, bgColor);
            }
        }

        texture.finishLoad();
    }

    private void loadFontData(InputStream stream) throws Exception {
        // two header bytes are skipped
        stream.read();
        stream.read();

        // The render mode is the top 3 bits of the third header byte.
        renderMode = (stream.read() & 0xff) >> 5;

        // letter spacing & height
        baseSpacing = stream.read();
        lineHeight = stream.read();

        // Read the normal and special character counts in
        asciiCount = stream.read();
        extendedCount = stream.read();

        totalGlyphs = asciiCount + extendedCount;

        // Each ligature record is 4 bytes: a 2-byte big-endian character key, then two glyph
        // codes.
        pairCount = stream.read();
        // read in pairs:
        ligaturePairs = new char[pairCount << 1];
        byte[] bmArray = new byte[pairCount << 2];
        stream.read(bmArray);

        // Read in the widths
        glyphWidths = new byte[totalGlyphs + pairCount];
        // Only the glyph widths are read here. The trailing pairCount slots are filled by the
        // ligature loop below.
        stream.read(glyphWidths, 0, totalGlyphs);

        glyphYOffsets = new byte[totalGlyphs];
        stream.read(glyphYOffsets, 0, totalGlyphs);

        // process ligatures
        int s = 0;
        int j = totalGlyphs;
        int i = 0;
        while (s < (pairCount << 1)) {
            char specialChar = (char) (((bmArray[i++] & 0xff) << 8 | bmArray[i++] & 0xff) & 0xffff);
            byte firstChar = bmArray[i++];
            byte secondChar = bmArray[i++];
            // A ligature is as wide as its wider glyph. glyphWidth adds baseSpacing, so it is
            // subtracted again to store the width in the same form as plain glyphs. This needs the
            // glyph widths read above.
            glyphWidths[j++] = (byte) (java.lang.Math.max(glyphWidth(firstChar), glyphWidth(secondChar)) - baseSpacing & 0xff);
            ligaturePairs[s++] = specialChar;
            ligaturePairs[s++] = (char) (((firstChar & 0xff) << 8 | secondChar & 0xff) & 0xffff);
        }

        // This is indexed by the unsigned encoded byte.
        charAdvances = new byte[0xff];

        // Codes 32 to 127, then 128 up to the last extended and ligature code, get an advance that
        // includes baseSpacing. Entries below 32 stay 0, so line breaks and unknown characters
        // advance by nothing.
        for (int ch = 32; ch < 128 + extendedCount + pairCount; ch++) {
            charAdvances[ch] = (byte) (glyphWidth((byte) ch) & 0xff);
        }
    }

    /**
     * On any exception, fields read so far keep their values and the rest keep their defaults. For
     * example, renderMode stays -1 if nothing was read.
     */
    private void loadResource(int resourceId) {
        try {
            byte[] bs = GameUtil.readBlock(resourceId);
            loadFontData(new ByteArrayInputStream(bs, GameUtil.seekPosition, GameUtil.blockLength));
        } catch (Exception ex) {
            // failed to load, the font stays empty
        }
    }

    public final byte[] encodeText(String s) {
        if (s == null) {
            return null;
        }
        int length;
        // The result starts with a 4-byte header that wrapText uses for its cached width and line
        // count. Text codes begin at index 4, so every reader starts there.
        byte[] result = new byte[(length = s.length()) + 4];
        char[] chars = new char[length];
        s.getChars(0, length, chars, 0);

        for (int i = length - 1; i >= 0; --i) {
            if (chars[i] >= 128) {
                // two-byte UTF-8 form, used as the key of the ligature table
                chars[i] = (char) (0xc080 | chars[i] << 2 & 0x1f00 | chars[i] & 0x3f);
                // The key matches the ligature table's big-endian record key; for example, 'é'
                // (0xE9) becomes 0xC3A9. A character with no matching key keeps code 0, so it is
                // drawn and measured as nothing.
                for (int j = 0; j < (pairCount << 1); j += 2) {
                    if (chars[i] == ligaturePairs[j]) {
                        // Stored as an unsigned code of 128 + extendedCount + pair index, the
                        // range the draw loops treat as ligatures. For example, with extendedCount
                        // 10, pair 2 gives (2 - 128 + 10) = -116, which is byte 140.
                        result[i + 4] = (byte) ((j >> 1) - 0x80 + extendedCount);
                        break;
                    }
                }
            } else if (chars[i] < 32 + asciiCount) {
                // Control characters such as '\n' pass through unchanged so the layout code can
                // see line breaks. Printable characters beyond the loaded ASCII glyphs keep code
                // 0.
                result[i + 4] = (byte) (chars[i] & 0x7f);
            }
        }
        return result;
    }

    /**
     * Returns the width (rendered in full) of a character
     * @param ch Character whose width is to be determined
     */
    private int glyphWidth(byte ch) {
        if ((0 <= ch) && (ch < 32)) {
            return 0;
        }
        if ((ch & -128) == 0) {
            if ((ch - 32) >= this.asciiCount) {
                return 0;
            } else {
                return this.glyphWidths[ch - 32] + baseSpacing;
            }
        } else {
            // A negative byte is sign-extended, and XOR with 0xffffff80 recovers code - 128. For
            // example, byte 0x85 gives 5, so extended glyph 5 is read at asciiCount + 5. Ligature
            // codes land past the glyphs in the pair width section.
            return this.glyphWidths[(ch ^ 0xffffff80) + this.asciiCount] + baseSpacing;
        }
    }

    /**
     * Get width of the first line of the given encoded string
     */
    public final int measureWidth(byte[] string) {
        if (string == null) {
            return 0;
        }
        int width = 0;
        int i = 4;
        int len = string.length;
        if (4 >= len) {
            return 0;
        }
        // Measuring stops at the first hard (10) or soft (13) break, so only the first line
        // counts.
        while (i < len && string[i] != 10 && string[i] != 13) {
            width += this.charAdvances[string[i] & 0xff] + extraSpacing;
            i++;
        }
        // The last character's trailing spacing is removed. For example, advances 5 and 6 with
        // baseSpacing 1 and extraSpacing 1 give (5+1)+(6+1)-2 = 11.
        return width - (baseSpacing + extraSpacing);
    }

    /**
     * Gets the width of given string
     * @return Width of the given string in pixels
     * @param string String to be analysed
     */
    public final int measureText(String string) {
        return measureWidth(encodeText(string));
    }

    public final int getLineHeight() {
        return (this.lineHeight + this.lineGap);
    }

    /**
     * Get height of given encoded string
     */
    private int measureHeight(byte[] string) {
        int height = 0;
        height += this.lineHeight + this.lineGap;
        int i = 4;
        int len = string.length;
        if (4 >= len) {
            return 0;
        }
        while (i < len) {
            if (string[i] == 10 || string[i] == 13) {
                height += this.lineHeight + this.lineGap;
            }
            i++;
        }
        // Each line costs lineHeight + lineGap, except the last, which has no gap. For example,
        // two breaks with height 10 and gap 2 give 3*12-2 = 34.
        return height - (0 + this.lineGap);
    }

    public final int setLineGap(int lineGap) {
        this.lineGap = lineGap;
        // This returns the resulting line pitch.
        return this.lineHeight + lineGap;
    }

    public final void setExtraSpacing(int extraSpacing) {
        this.extraSpacing = extraSpacing;
    }

    /**
     * Wraps an encoded string to the given width by turning spaces into \r markers.
     * <br><b>Note on font string structure:</b>
     * </br>1st 2 bytes hold the width to which the string has previously been wrapped,
     * </br>the 3rd byte the number of lines; if the same width is submitted again,
     * </br>the stored line count is returned immediately.
     * @param string Encoded string to be wrapped
     * @param maxWidth Maximum width permitted
     * @return Number of lines, or 0 if the string is null or empty
     */
    public final int wrapText(byte[] string, int maxWidth) {
        if (string == null || string.length <= 4) {
            return 0;
        }

        int lineCount = 0;
        int posInString = 4;
        int lastLinePos = 0;
        int lastSpacePos = 0;
        int length = string.length;

        // don't rewrap if unnecessary
        if ((((string[0] & 0x7f) << 8) + (string[1] & 0xff)) == maxWidth) {
            return string[2] & 0xff;
        }

        // the string was wrapped before: turn the old wrap markers back into spaces
        if (((string[0] & 0x7f) << 8) + (string[1] & 0xff) != 0) {
            // Only soft breaks (13) written by an earlier wrap are undone. Hard breaks (10) are
            // kept.
            for (int i = 4; i < length; i++) {
                if (string[i] == 13) {
                    string[i] = 32; // space
                }
            }
        }

        int lineWidth;

        while (posInString < length) {
            lineWidth = 0;
            while (lineWidth < maxWidth && posInString < length && string[posInString] != 10) { // line break
                lineWidth += this.charAdvances[string[posInString] & 0xff] + extraSpacing; // accumulate width
                if (string[posInString] == 32) {
                    if (lineWidth >= maxWidth) {
                        // A space followed by one of these punctuation marks is not a break point,
                        // so the mark stays on the line with the word before it.
                        if ((posInString + 1 < length) && "!?;:@/-".indexOf(string[posInString + 1]) != -1) {
                            posInString++;
                            continue;
                        }
                        lastSpacePos = posInString;
                        break;
                    }
                    posInString++;
                    if (posInString < length) {
                        // Remembers the space as the last break point unless the next character is
                        // one of the protected punctuation marks.
                        if ("!?;:@/-".indexOf(string[posInString]) == -1) {
                            lastSpacePos = posInString - 1;
                        }
                        continue;
                    }
                }
                posInString++;
            }
            // When the line overflowed, it breaks at the last space on this line. With no such
            // space, it breaks at the next space, so a word longer than maxWidth stays on one
            // over-long line.
            if (lineWidth >= maxWidth) {
                // if a space was found on this line, break there, otherwise use
                // the next space that comes
                if (lastSpacePos > lastLinePos) {
                    // Breaking is done by overwriting a space with 13 in place, so the string
                    // keeps its length and the break can be undone on a later rewrap.
                    string[posInString = lastSpacePos] = 13; // turn this space into special wrapping-newline
                } else {
                    while (posInString < length && string[posInString] != 32) {
                        posInString++;
                    }
                    if (posInString < length) {
                        string[lastSpacePos = posInString] = 13;
                    }
                }
            }
            lineCount++;
            lastLinePos = posInString;
            posInString++;
        }
        // before returning, store the wrapping width and the line count in the header
        string[0] = (byte) ((maxWidth >> 8) & 0xff);
        string[1] = (byte) (maxWidth & 0xff);
        string[2] = (byte) (lineCount & 0xff);

        return lineCount;
    }

    /**
     * @return -1, 0 or 1 at random
     */
    private int randomJitter() {
        // Negative values are made positive before % 3, so the result is normally -1, 0 or 1.
        int nextValue = random.nextInt();
        if (nextValue < 0) {
            nextValue = -nextValue;
        }
        return (nextValue % 3) - 1;
    }

    public final int drawText(Graphics g, final String s, final int x, final int y, final int align) {
        return drawJitteredText(g, s, x, y, align, false);
    }

    public final int drawBytes(Graphics g, final byte[] data, final int x, final int y, final int align, final boolean useJitter) {
        if (data == null) {
            return 0;
        }
        if (data.length == 0) {
            return 0;
        }
        // Only bits 10-19 are returned, which is the widest measured line, not the drawn height.
        return ((drawBytesFull(g, data, x, y, -1, -1, 0, align, useJitter) >> 10) & 0x3ff);
    }

    public final int drawJitteredText(Graphics g, final String s, final int x, final int y, final int align, final boolean useJitter) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        return ((drawBytesFull(g, encodeText(s), x, y, -1, -1, 0, align, useJitter) >> 10) & 0x3ff);
    }

    public final int drawWrappedText(Graphics g, final String s, final int x, final int y, final int width, final int align) {
        return wrapAndDraw(g, s, x, y, width, align, false);
    }

    private int wrapAndDraw(Graphics g, final String s, final int x, final int y, final int width, final int align, final boolean useJitter) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        byte[] string = encodeText(s);
        // This writes soft breaks into the encoded copy before drawing.
        wrapText(string, width);

        // Unlike drawText, this returns the full packed result of drawBytesFull.
        return drawBytesFull(g, string, x, y, width, -1, 0, align, useJitter);
    }

    /**
     * Draws the text scrolled up by the given number of pixels.
     */
    final int drawBytesInner(Graphics g, final byte[] string, final int x, final int y, final int width, final int height, final int pixelsToClip, final int align) {
        return drawBytesFull(g, string, x, y, width, height, pixelsToClip, align, false);
    }

    /**
     * @return lower 10 bits give the drawn height, bits 10-19 the max line width,
     * bit 21 is set when lines were skipped above the box, bit 22 when the text was cut off below it
     */
    private int drawBytesFull(Graphics g, final byte[] string, final int x, final int y, final int clipWidth, final int clipHeight, final int pixelsToClip, final int align, final boolean useJitter) {
        if (string == null) {
            return 0;
        }
        // layoutText narrows the clip to the text box: the caller's clip is put back after it
        int callerX = g.getClipX(), callerY = g.getClipY(), callerWidth = g.getClipWidth(), callerHeight = g.getClipHeight();
        int result = layoutText(g, string, x, y, clipWidth, clipHeight, pixelsToClip, align, useJitter);
        g.setClip(callerX, callerY, callerWidth, callerHeight);
        return result;
    }

    private final int layoutText(Graphics g, final byte[] string, final int x, final int y, final int clipWidth, final int clipHeight, final int pixelsToClip, int effectAlign, final boolean useJitter) {
        int posInString = 4;
        int length = string.length;
        int lineY = y;
        int returnValue = 0;
        final int lineHeight = this.lineHeight + this.lineGap;
        int maxLineWidth = 0;

        if (4 >= length) {
            return 0;
        }
        if (effectAlign == 0) { // top left
            effectAlign = Graphics.TOP | Graphics.LEFT;
        }

        // bottom/baseline/vcenter
        if (0 != (effectAlign & (Graphics.BOTTOM | Graphics.BASELINE))) {
            lineY -= measureHeight(string);
        } else if (0 != (effectAlign & Graphics.VCENTER)) {
            lineY -= measureHeight(string) >> 1;
        }

        // loopStartY is the top of the box after vertical alignment. lineY is then moved up by the
        // scroll amount.
        int loopStartY = lineY;

        lineY -= pixelsToClip;

        // get the clip section of this
        saveClip(g);
        int lineX;
        // The box is intersected with the clip captured just above, so text never draws outside
        // the caller's clip. If the intersection is empty, the clip is left unchanged.
        if (clipWidth > 0) {
            // aligns left of this section
            if ((effectAlign & Graphics.RIGHT) != 0) {
                lineX = x - clipWidth;
            } else if ((effectAlign & Graphics.HCENTER) != 0) {
                lineX = x - (clipWidth >> 1);
            } else {
                lineX = x;
            }
            if (clipHeight > 0) {
                setClipRect(g, lineX, loopStartY, clipWidth, clipHeight);
            } else {
                setClipRect(g, lineX, loopStartY, clipWidth, this.clipHeight);
            }
        } else {
            // Without a box width, the current clip width stands in for it. A clip is set only
            // when a box height is given.
            if ((effectAlign & Graphics.RIGHT) != 0) {
                lineX = x - this.clipWidth;
            } else if ((effectAlign & Graphics.HCENTER) != 0) {
                lineX = x - (this.clipWidth >> 1);
            } else {
                lineX = x;
            }
            if (clipHeight > 0) {
                setClipRect(g, lineX, loopStartY, this.clipWidth, clipHeight);
            }
        }

        // The clip is captured again so the saved fields now describe the narrowed box.
        saveClip(g);

        if (clipHeight > 0) {
            if (lineY >= loopStartY + clipHeight) {
                return 0x200000;
            }
            // skip the lines scrolled above the box
            for (; lineY <= loopStartY - lineHeight; lineY += lineHeight) {
                // Each line above the box consumes bytes up to and including its next 10 or 13.
                // Bit 21 marks that text was hidden above.
                returnValue |= 0x200000;
                int skipped;
                do {
                    skipped = string[posInString++] & 0xff;
                } while (posInString < length && skipped != 13 && skipped != 10);
                if (posInString >= length) {
                    return 0x200000;
                }
            }
            // A line only partly scrolled out of view also counts as hidden above.
            if (lineY < loopStartY) {
                returnValue |= 0x200000;
            }
        }

        // the first line still needs to be aligned
        boolean alignPending = (effectAlign & (Graphics.HCENTER | Graphics.RIGHT)) != 0;
        // For HCENTER or RIGHT, the first pass only positions the first line. The continue below
        // skips the position increment, so no byte is consumed.
        int jitterOffset = 0;
        while (posInString < length) {
            if (useJitter) {
                jitterOffset = randomJitter();
            }
            int charData = string[posInString] & 0xff;
            if (!alignPending && charData >= 32) {
                if (charData == 32) {
                    // A space advances by glyph 0, the glyph for character 32, plus spacing, and
                    // draws nothing.
                    lineX += this.glyphWidths[0] + (baseSpacing + extraSpacing);
                } else if (charData < 128) {
                    lineX += drawGlyph(g, charData - 32, lineX, lineY + jitterOffset) + (baseSpacing + extraSpacing);
                } else {
                    charData -= 128;
                    if (charData < this.extendedCount) {
                        lineX += drawGlyph(g, charData + this.asciiCount, lineX, lineY + jitterOffset) + (baseSpacing + extraSpacing);
                    } else { // ligature drawn from two glyphs
                        int pairIndex = charData - this.extendedCount;
                        for (int letter = 8; letter >= 0; letter -= 8) {
                            int glyph;
                            // The high code is drawn first, then the low code. A code below 32 is
                            // skipped, so a pair may show a single glyph.
                            if ((glyph = (this.ligaturePairs[(pairIndex << 1) + 1] >> letter) & 0xff) >= 32) {
                                if (glyph < 128) {
                                    glyph -= 32;
                                } else {
                                    // Codes from 128 up map to asciiCount + (code - 128), the same
                                    // layout glyphWidth uses.
                                    glyph -= 128 - asciiCount;
                                }
                                if (glyph < this.totalGlyphs) {
                                    // Each glyph is centred within the ligature's width.
                                    drawGlyph(g, glyph, lineX + ((this.glyphWidths[totalGlyphs + pairIndex] - this.glyphWidths[glyph]) >> 1), lineY);
                                }
                            }
                        }
                        lineX += this.glyphWidths[totalGlyphs + pairIndex] + (baseSpacing + extraSpacing);
                    }
                }
            } else if (alignPending || charData == 10 || charData == 13) {
                if ((effectAlign & Graphics.LEFT) == 0) {
                    // measure the line that starts here
                    int testPos = posInString;
                    int charW;
                    // When called at a break byte, the measurement starts after it. At the first
                    // line's first character, that character's advance is included.
                    if (charData < 32) {
                        charW = 0;
                    } else {
                        charW = charAdvances[string[testPos] & 0xff] + extraSpacing;
                    }
                    while ((++testPos < length) && string[testPos] != 10 && string[testPos] != 13) {
                        charW += this.charAdvances[string[testPos] & 0xff] + extraSpacing;
                    }
                    // The trailing spacing after the line's last character is dropped, matching
                    // measureWidth.
                    charW -= (baseSpacing + extraSpacing);
                    if (charW > maxLineWidth) {
                        maxLineWidth = charW;
                    }
                    if ((effectAlign & Graphics.RIGHT) != 0) {
                        lineX = x - charW;
                    } else if ((effectAlign & Graphics.HCENTER) != 0) {
                        lineX = x - (charW >> 1);
                    } else {
                        lineX = x;
                    }
                } else {
                    if (lineX - x > maxLineWidth) {
                        maxLineWidth = lineX - x;
                    }
                    lineX = x;
                }
                if (alignPending) {
                    alignPending = false;
                    continue;
                }
                lineY += lineHeight;
                if (clipHeight > 0 && lineY >= loopStartY + clipHeight) {
                    // Cut off below the box: bit 22 is set, and the box height is reported as the
                    // drawn height.
                    return returnValue | 0x400000 | clipHeight | maxLineWidth << 10;
                }
            }
            posInString++;
        }

        if ((effectAlign & Graphics.LEFT) != 0 && lineX - x > maxLineWidth) {
            maxLineWidth = lineX - x;
        }

        // Does the height of the whole string exceed specified clipHeight?
        if ((clipHeight > 0) && (lineY + lineHeight > loopStartY + clipHeight)) {
            return returnValue | 0x400000 | clipHeight | maxLineWidth << 10;
        }
        // The height is in the low 10 bits and the widest line in bits 10-19. Either value of 1024
        // or more spills into the next field.
        return returnValue | (lineY + lineHeight - loopStartY) | maxLineWidth << 10;
    }

    /**
     * Draws a string whose characters have different y offsets.
     * @param g
     * @param string Encoded string
     * @param x
     * @param y
     * @param effectAlign
     * @param offsetArray Y offsets taken in turn for each character, or null
     * @param offsetArrayIndex First index used in offsetArray
     * @param arrayLength Index at which reading offsetArray starts over at 0
     */
    public final void drawWithOffsets(Graphics g, final byte[] string, final int x, final int y, int effectAlign, final int[] offsetArray, int offsetArrayIndex, final int arrayLength) {
        int posInString = 4;
        int length = string.length;
        int lineY = y;
        int lineX = x;
        int yOffset = 0;

        if (4 >= length) {
            return;
        }
        if (effectAlign == 0) { // top left
            effectAlign = Graphics.TOP | Graphics.LEFT;
        }

        // bottom/baseline/vcenter
        if (0 != (effectAlign & (Graphics.BOTTOM | Graphics.BASELINE))) {
            lineY -= measureHeight(string);
        } else if (0 != (effectAlign & Graphics.VCENTER)) {
            lineY -= measureHeight(string) >> 1;
        }

        saveClip(g);

        // Only the first line is measured for horizontal alignment.
        if ((effectAlign & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            if ((effectAlign & Graphics.LEFT) == 0) {
                // measure the first line
                int testPos = 4;
                int charW = charAdvances[string[4] & 0xff] + extraSpacing;
                while ((++testPos < length) && string[testPos] != 10 && string[testPos] != 13) {
                    charW += charAdvances[string[testPos] & 0xff] + extraSpacing;
                }
                charW -= (baseSpacing + extraSpacing);
                if ((effectAlign & Graphics.RIGHT) != 0) {
                    lineX = x - charW;
                } else if ((effectAlign & Graphics.HCENTER) != 0) {
                    lineX = x - (charW >> 1);
                } else {
                    lineX = x;
                }
            } else {
                lineX = x;
            }
        }
        while (posInString < length) {
            if (offsetArray != null) {
                // One offset is taken for every byte, including spaces and breaks. The index wraps
                // to 0 at arrayLength.
                yOffset = offsetArray[offsetArrayIndex++];
                if (offsetArrayIndex >= arrayLength) {
                    offsetArrayIndex = 0;
                }
            }
            int charData;
            if ((charData = string[posInString] & 0xff) == 32) {
                lineX += this.glyphWidths[0] + (baseSpacing + extraSpacing);
            } else if (charData < 32) {
                // line breaks, wrap markers and unknown characters have no glyph
            } else if (charData < 128) {
                lineX += drawGlyph(g, charData - 32, lineX, lineY + yOffset) + (baseSpacing + extraSpacing);
            } else {
                charData -= 128;
                if (charData < this.extendedCount) {
                    lineX += drawGlyph(g, charData + this.asciiCount, lineX, lineY + yOffset) + (baseSpacing + extraSpacing);
                } else { // ligature drawn from two glyphs
                    int pairIndex = charData - this.extendedCount;
                    for (int letter = 8; letter >= 0; letter -= 8) {
                        int glyph;
                        if ((glyph = (this.ligaturePairs[(pairIndex << 1) + 1] >> letter) & 0xff) >= 32) {
                            if (glyph < 128) {
                                glyph -= 32;
                            } else {
                                glyph -= 128 - asciiCount;
                            }
                            if (glyph < this.totalGlyphs) {
                                drawGlyph(g, glyph, lineX + ((this.glyphWidths[totalGlyphs + pairIndex] - this.glyphWidths[glyph]) >> 1), lineY + yOffset);
                            }
                        }
                    }
                    lineX += this.glyphWidths[totalGlyphs + pairIndex] + (baseSpacing + extraSpacing);
                }
            }
            posInString++;
        }
    }

    private int drawGlyph(Graphics g, int charData, int lineX, int lineY) {
        byte charW = glyphWidths[charData];
        // The glyph is drawn only in render mode 1, but its width is returned in every mode, so
        // layout still advances.
        if (renderMode == 1) {
            texture.drawFrame(g, lineX, lineY + glyphYOffsets[charData], charData, 0);
        }
        return charW;
    }

    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    /**
     * Sets the clipping area for a graphics object, intersecting with the
     * saved clip.
     * @param g
     * @param x The x coordinate of the upper-left corner of the drawing region
     * @param y The y coordinate of the upper-left corner of the drawing region
     * @param width The width of the drawing region
     * @param height The height of the drawing region
     * @return Whether the clip area is valid
     */
    private boolean setClipRect(Graphics g, int x, int y, int width, int height) {
        // The rectangle is intersected with the clip last captured by saveClip. On an empty
        // intersection, it returns false and the clip stays unchanged.
        int left = x;
        int right = x + width;

        if (left < clipX) {
            left = clipX;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (right <= left) { // no intersect
            return false;
        }

        int top = y;
        int bottom = y + height;
        if (top < clipY) {
            top = clipY;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        if (bottom <= top) { // no intersect
            return false;
        }

        g.setClip(left, top, right - left, bottom - top);
        return true;
    }

    static String slice(String from, int start, int end) {
        return from.substring(start, end);
    }

}
