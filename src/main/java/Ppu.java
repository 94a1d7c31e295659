/**
 * Video display processor emulation.
 *
 * <p>The class keeps the register file, VRAM, palette RAM, a decoded tile
 * pattern cache and per-line sprite tables. The palette format depends on
 * {@link Emulator#smsMode} (64 colour palette) or {@link Emulator#ggMode}
 * (12-bit palette, only lines 24-167 drawn). {@link #renderLine(int)}
 * composes background tiles and sprites into {@link #frameBuffer}.
 */
public final class Ppu {
    public static int videoMode = 0;

    public final byte[] vram;
    private final int[] palette;
    private final int[] registers;
    private int statusRegister;
    private boolean addrLatch;
    private int dataLatch;
    private int vramAddr;
    private int accessCode;
    private int readBuffer;
    public int scanline;
    private int irqCounter;
    private final boolean[] bgOpaque;
    private int nameTableBase;
    private int fineScroll;
    private final int[] frameBuffer;
    private static int[] colorTable;
    private static int[] ggRedGreen;
    private static int[] ggBlue;
    public static int startColumn;
    public static int endColumn;
    private int spriteTableBase;
    private boolean dirty;
    /**
     * One row per visible line. Index 0 counts the entries, followed by up to 8 triples of x, y
     * and pattern, so 1 + 24 = 25.
     */
    private final int[][] spriteLines = new int[192][25];
    private int[][] patternCache;
    private boolean[] patternDirty;
    private int dirtyMin;
    private int dirtyMax;

    /**
     * Create a new PPU bound to the supplied framebuffer.
     *
     * @param frameBuffer packed RGB pixel buffer, 256 pixels per line
     */
    public Ppu(int[] frameBuffer) {
        this.frameBuffer = frameBuffer;
        vram = new byte[16384];
        palette = new int[32];
        registers = new int[16];
        bgOpaque = new boolean[256];
        // 16 KiB of VRAM holds 512 patterns of 32 bytes, each decoded into 64 colour indices 0-15,
        // row by row.
        patternCache = new int[512][64];
        patternDirty = new boolean[512];
    }

    /**
     * Restore power-on VDP register defaults. Builds the colour lookup tables
     * for the active mode on first use.
     */
    public final void reset() {
        if (Emulator.smsMode && colorTable == null) {
            colorTable = new int[64];
            // Each 2-bit channel times 85 maps 0-3 to 0, 85, 170 or 255. For example, i = 0x07
            // gives 0xFF5500.
            for (int i = 0; i < colorTable.length; i++)
                colorTable[i] = ((i & 3) * 85 << 16) | ((i >> 2 & 3) * 85 << 8) | ((i >> 4 & 3) * 85);
        } else if (Emulator.ggMode && ggRedGreen == null) {
            ggRedGreen = new int[256];
            ggBlue = new int[16];
            // The low nibble is repeated into bits 16-23 and the high nibble into bits 8-15. For
            // example, 0xA5 gives 0x55AA00. ggBlue repeats a nibble into bits 0-7.
            for (int i = 0; i < ggRedGreen.length; i++) {
                int red = i & 0x0F, green = i >> 4 & 0x0F;
                ggRedGreen[i] = (red << 20) | (red << 16) | (green << 12) | (green << 8);
            }
            for (int i = 0; i < ggBlue.length; i++)
                ggBlue[i] = (i << 4) | i;
        }
        // A true latch means the next control write is taken as the first byte.
        addrLatch = true;
        vramAddr = 0;
        irqCounter = 0;
        statusRegister = 0;
        accessCode = 0;
        registers[0] = 0;
        registers[1] = 0;
        registers[2] = 14;
        registers[3] = 0;
        registers[4] = 0;
        registers[5] = 126;
        registers[6] = 0;
        registers[7] = 0;
        registers[8] = 0;
        registers[9] = 0;
        registers[10] = 0;
        // The derived bases follow registers 2 and 5 as writeAddress would set them.
        nameTableBase = (registers[2] & 0x0F & ~1) << 10;
        spriteTableBase = ((registers[5] & ~1) & ~0x80) << 7;
        fineScroll = 0;
        Cpu.irqPending = false;
        dirty = true;
        // Min above max is the empty range, so renderLine has nothing to decode.
        dirtyMin = 512;
        dirtyMax = -1;
    }

    /**
     * Return the V-counter value visible to the CPU, with the jump applied
     * that depends on {@link #videoMode}.
     *
     * @return V-counter value
     */
    public final int getVCount() {
        // Mode 0 reports lines above 218 as scanline - 6, so 219 reads 213. Other modes report
        // lines above 242 as scanline - 57, so 243 reads 186.
        if (videoMode == 0) {
            if (scanline > 218)
                return scanline - 6;
        } else if (scanline > 242) {
            return scanline - 57;
        }
        return scanline;
    }

    /**
     * Read the control port: return the status register and clear it along
     * with the pending interrupt. Resets the control port latch.
     *
     * @return current VDP status register byte
     */
    public final int readStatus() {
        // Reading status resets the latch, so the next control write counts as the first byte.
        addrLatch = true;
        int val = statusRegister;
        statusRegister = 0;
        Cpu.irqPending = false;
        return val;
    }

    /**
     * Write to the control port. The first write stores the low byte of the
     * address; the second write commits the address and code bits and, for a
     * register write, updates the selected register.
     *
     * @param val low byte on the first write, high byte on the second
     */
    public final void writeAddress(int val) {
        if (addrLatch) {
            addrLatch = false;
            dataLatch = val;
            // The first byte replaces only the low 8 address bits right away.
            vramAddr = (vramAddr & 0x3F00) | val;
        } else {
            addrLatch = true;
            // The top two bits are kept as the access code. 0 prefetches a read, 2 writes a
            // register, 3 targets palette RAM in writeData.
            accessCode = (val >> 6) & 3;
            // The code bits stay in vramAddr, and every use masks them off with 0x3FFF or the
            // palette mask.
            vramAddr = dataLatch | (val << 8);
            if (accessCode == 0) {
                // Prefetching here makes the first readData return the byte at the new address.
                readBuffer = vram[vramAddr++ & 0x3FFF] & 0xFF;
            } else if (accessCode == 2) {
                int reg = val & 0x0F;
                switch (reg) {
                    case 1:
                        // Enabling the frame interrupt while the frame flag is already set raises
                        // it immediately.
                        if ((statusRegister & 0x80) != 0 && (dataLatch & 0x20) != 0)
                            Cpu.irqPending = true;
                        // Bits 0-1 pick sprite size and zoom, so changing them forces a sprite
                        // table rebuild.
                        if ((dataLatch & 3) != (registers[reg] & 3))
                            dirty = true;
                        break;

                    case 2:
                        // Bits 1-3 select a 2 KiB-aligned name table. For example, 0x0E gives
                        // 0x3800.
                        nameTableBase = (dataLatch & 0x0F & ~1) << 10;
                        break;

                    case 5:
                        int oldBase = spriteTableBase;
                        // Bits 1-6 give a 256-byte-aligned sprite table. For example, 0x7E gives
                        // 0x3F00.
                        spriteTableBase = ((dataLatch & ~1) & ~0x80) << 7;
                        if (oldBase != spriteTableBase)
                            dirty = true;
                        break;
                }
                // The store comes after the side effects, so case 1 compares against the old
                // value.
                registers[reg] = dataLatch;
            }
        }
    }

    /**
     * Read the data port: return the buffered VRAM byte and prefetch the next.
     *
     * @return buffered data byte (delayed by one read)
     */
    public final int readData() {
        addrLatch = true;
        int val = readBuffer;
        // Each read returns the previous prefetch and loads the next byte.
        readBuffer = vram[vramAddr++ & 0x3FFF] & 0xFF;
        return val;
    }

    /**
     * Write the data port: store a byte to VRAM (or palette RAM when the
     * code bits are 3) and bump the address.
     *
     * <p>Marks changed pattern rows so they are decoded again during the next
     * {@link #renderLine(int)}.
     *
     * @param val byte to write
     */
    public final void writeData(int val) {
        addrLatch = true;
        switch (accessCode) {
            case 0: // fall through
            case 1: // fall through
            case 2:
                int addr = vramAddr & 0x3FFF;
                // Rewriting the same value invalidates nothing.
                if (val != (vram[addr] & 0xFF)) {
                    // Sprite table bytes 0-63 (y) and 128-255 (x and pattern) only trigger a
                    // sprite rebuild and never mark a pattern dirty.
                    if (addr >= spriteTableBase && addr < spriteTableBase + 64)
                        dirty = true;
                    else if (addr >= spriteTableBase + 128 && addr < spriteTableBase + 256)
                        dirty = true;
                    else {
                        // Each pattern is 32 bytes, so 0x2345 belongs to pattern 282. Min and max
                        // bound the scan in renderLine.
                        int r = addr >> 5;
                        patternDirty[r] = true;
                        if (r < dirtyMin)
                            dirtyMin = r;
                        if (r > dirtyMax)
                            dirtyMax = r;
                    }
                    vram[addr] = (byte) val;
                }
                break;
            case 3:
                // SMS mode uses one byte per entry. GG mode uses two bytes per entry: the even
                // byte replaces the entry and the odd byte ORs in bits 0-7, so the even byte must
                // be written first.
                if (Emulator.smsMode) {
                    palette[vramAddr & 0x1F] = colorTable[val & 0x3F];
                } else if (Emulator.ggMode) {
                    if ((vramAddr & 1) == 0)
                        palette[(vramAddr & 0x3F) >> 1] = ggRedGreen[val];
                    else
                        palette[(vramAddr & 0x3F) >> 1] |= ggBlue[val & 0x0F];
                }
                break;
        }
        // The address advances for every code, palette writes included.
        vramAddr++;
    }

    /**
     * Advance the line interrupt counter, set the VBLANK flag at line 192 and
     * raise an interrupt when the corresponding enable bit is set.
     *
     * @param line current line
     */
    public final void clockIrqCounter(int line) {
        // On lines 0-192 the counter reloads from register 10 after reaching 0 and sets status bit
        // 2. With register 10 = 0 this fires every line.
        if (line <= 192) {
            if (line == 192)
                statusRegister |= 0x80;

            if (irqCounter == 0) {
                irqCounter = registers[10];
                statusRegister |= 4;
            } else {
                irqCounter--;
            }
            if ((statusRegister & 4) != 0 && (registers[0] & 0x10) != 0)
                Cpu.irqPending = true;
        } else {
            // Lines past 192 keep reloading, so counting restarts from register 10 in the next
            // frame.
            irqCounter = registers[10];
            if ((statusRegister & 0x80) != 0 && (registers[1] & 0x20) != 0 && line < 224)
                Cpu.irqPending = true;
        }
    }

    /**
     * Produce a single scanline of output: background tiles (with scrolling
     * and column locking) and sprites, or the backdrop colour when the
     * display is disabled.
     *
     * @param line scanline 0-191
     */
    public final void renderLine(int line) {
        // GG mode draws only lines 24-167, and other rows of the buffer are left untouched.
        if (Emulator.ggMode && (line < 0x18 || line >= 0xA8))
            return;
        int offset;

        // Register 1 bit 6 enables the display; otherwise the whole line becomes the backdrop.
        if ((registers[1] & 0x40) != 0) {
            // Patterns are decoded only here, just before use, and only while the display is on.
            if (dirtyMax != -1) {
                for (int i = dirtyMin; i <= dirtyMax; i++) {
                    if (!patternDirty[i]) continue;
                    patternDirty[i] = false;
                    int[] out = patternCache[i];
                    offset = 0;
                    int p = i << 5;
                    for (int j = 0; j < 8; j++) {
                        // Four bytes per row, one per bitplane. Bit 7 is the leftmost pixel, and
                        // plane n supplies bit n of the index.
                        byte a = vram[p++], b = vram[p++], c = vram[p++], d = vram[p++];
                        for (int k = 0x80; k != 0; k >>= 1) {
                            int val = 0;
                            if ((a & k) != 0) val = 1;
                            if ((b & k) != 0) val |= 2;
                            if ((c & k) != 0) val |= 4;
                            if ((d & k) != 0) val |= 8;
                            out[offset++] = val;
                        }
                    }
                }
                dirtyMin = 512;
                dirtyMax = -1;
            }
            int row = line, scrollX = registers[8], scrollY = registers[9];
            // Register 0 bit 6 keeps lines 0-15 unscrolled horizontally.
            if (row < 16 && (registers[0] & 0x40) != 0)
                scrollX = 0;
            int lockColumns = registers[0] & 0x80, offY;
            // The start column is 32 minus the coarse scroll, wrapped by the & 0x1F below. For
            // example, scrollX = 0x28 gives 27.
            int tileX = 32 - (scrollX >> 3) + startColumn;
            int tileRow;
            // The name table has 28 rows. The sum is at most (191 + 255) >> 3 = 55, so one
            // subtraction wraps it.
            if ((tileRow = row + scrollY >> 3) > 27) tileRow -= 28;
            // This is the pixel row within the tile times 8, its offset in the 64-entry pattern.
            int tileLine = ((row + (scrollY & 7)) & 7) << 3;
            offset = row << 8;
            for (int col = startColumn; col < endColumn; col++) {
                // Entries are 2 bytes (pattern low byte, then flags), and each table row is 64
                // bytes.
                int tile = nameTableBase + ((tileX & 0x1F) << 1) + (tileRow << 6), flags;
                // Flag bit 3 selects palette half 16-31, bit 2 flips vertically, bit 1 flips
                // horizontally, bit 0 is pattern bit 8, and bit 4 gives priority over sprites.
                int palOff = ((flags = vram[tile + 1] & 0xFF) & 8) << 1;
                // Fine scroll shifts the row right, and pixels past 255 are dropped.
                int xPos = (col << 3) + (scrollX & 7);
                int patternLine = (flags & 4) == 0 ? tileLine : 56 - tileLine;
                int[] px = patternCache[(vram[tile] & 0xFF) + ((flags & 1) << 8)];
                if ((flags & 2) == 0) {
                    for (int i = 0; i < 8 && xPos < 256; i++, xPos++) {
                        int v = px[i + patternLine];
                        // Non-zero pixels of priority tiles hide sprites drawn later on this line.
                        bgOpaque[xPos] = (flags & 0x10) != 0 && v != 0;
                        frameBuffer[xPos + offset] = palette[v + palOff];
                    }
                } else {
                    for (int i = 7; i >= 0 && xPos < 256; i--, xPos++) {
                        int v = px[i + patternLine];
                        bgOpaque[xPos] = (flags & 0x10) != 0 && v != 0;
                        frameBuffer[xPos + offset] = palette[v + palOff];
                    }

                }
                tileX++;
                // Register 0 bit 7 makes columns 24-31 ignore vertical scroll.
                if (lockColumns != 0 && col == 23) {
                    tileRow = row >> 3;
                    tileLine = (row & 7) << 3;
                }
            }
            // Sprite tables are rebuilt once per change, on the next drawn line.
            if (dirty) {
                dirty = false;
                for (int i = spriteLines.length; i-- != 0; )
                    spriteLines[i][0] = 0;
                // Height is 8 or 16 by bit 1 and doubled by zoom bit 0.
                int height = (registers[1] & 2) == 0 ? 8 : 16;
                if ((registers[1] & 1) == 1)
                    height <<= 1;
                for (int sprite = 0; sprite < 64; ) {
                    // A y byte of 0xD0 ends the list, and later sprites are ignored.
                    if ((offY = vram[spriteTableBase + sprite] & 0xFF) == 0xD0) break;
                    // Stored y + 1 is the first line. Values above 240 wrap negative so sprites
                    // can enter at the top: 0xF8 becomes -7.
                    if (++offY > 240) offY -= 256;
                    for (int scanY = 0; scanY < 192; scanY++) {
                        int[] sl;
                        if (scanY < offY || scanY - offY >= height) continue;
                        // At most 8 sprites per line are kept, and further ones are dropped.
                        if ((sl = spriteLines[scanY])[0] < 8) {
                            int o = sl[0] * 3 + 1;
                            int in = spriteTableBase + (sprite << 1) + 128;
                            sl[o++] = vram[in++] & 0xFF;
                            sl[o++] = offY;
                            sl[o] = vram[in] & 0xFF;
                            sl[0]++;
                        }
                    }
                    sprite++;
                }
            }
            if (spriteLines[line][0] != 0) {
                int[] sl = spriteLines[line];
                int spr;
                int xb = registers[0] & 8, count = Math.min(8, sl[0]);
                int scale = registers[1] & 1;
                offset = line << 8;
                // Sprites are drawn from last to first, so lower-numbered sprites end up on top.
                for (int i = count * 3; count-- != 0; ) {
                    // Register 6 bit 2 adds 256 to the pattern index.
                    int ch = (sl[i--] | ((registers[6] & 4) << 6)), yOff = sl[i--];
                    // Register 0 bit 3 shifts sprites 8 pixels left.
                    int xPos = sl[i--] - xb;
                    // Zoom halves the offset, so each pattern row covers two lines and two pixels.
                    int spriteRow = (line - yOff) >> scale;
                    // Tall sprites use an even pattern for the top half and the next pattern for
                    // the bottom.
                    if ((registers[1] & 2) != 0) ch &= ~1;
                    int[] px = patternCache[ch + ((spriteRow & 8) >> 3)];
                    int startPx = 0;
                    // Pixels left of the screen edge are skipped, two screen pixels per pattern
                    // pixel when zoomed: x -4 skips 2 and starts at 0.
                    if (xPos < 0) {
                        startPx = (scale - xPos) >> scale;
                        xPos += startPx << scale;
                    }
                    int pixelIndex = startPx + ((spriteRow & 7) << 3);
                    if (scale == 0) {
                        for (int pixel = startPx; pixel < 8 && xPos < 256; pixel++, xPos++) {
                            if ((spr = px[pixelIndex++]) != 0 && !bgOpaque[xPos])
                                frameBuffer[xPos + offset] = palette[spr + 16];
                        }
                    } else {
                        for (int pixel = startPx; pixel < 8 && xPos < 256; pixel++, xPos += 2) {
                            if ((spr = px[pixelIndex++]) != 0 && !bgOpaque[xPos])
                                frameBuffer[xPos + offset] = palette[spr + 16];
                            if (spr != 0 && xPos < 255 && !bgOpaque[xPos + 1])
                                frameBuffer[xPos + offset + 1] = palette[spr + 16];
                        }
                    }
                }
                // The table caps at 8, so bit 6 is set whenever the line holds 8 entries.
                if (sl[0] >= 8) {
                    statusRegister |= 64;
                }
            }
            // Register 0 bit 5 paints the leftmost 8 pixels with the backdrop colour from register
            // 7 in the sprite palette.
            if (Emulator.smsMode && (registers[0] & 0x20) != 0) {
                int c = palette[16 + (registers[7] & 0xf)];
                offset = line << 8;
                frameBuffer[offset++] = c;
                frameBuffer[offset++] = c;
                frameBuffer[offset++] = c;
                frameBuffer[offset++] = c;
                frameBuffer[offset++] = c;
                frameBuffer[offset++] = c;
                frameBuffer[offset++] = c;
                frameBuffer[offset] = c;
            }
        } else {
            offset = line << 8;
            int c = palette[16 + (registers[7] & 0xf)], count = 256;
            for (; count-- != 0; )
                frameBuffer[offset++] = c;
        }
    }

    /**
     * Snapshot the PPU registers and palette into a packed int array.
     *
     * @return int[] state blob; pair with {@link #loadState(int[])}
     */
    public final int[] saveState() {
        int[] data = new int[3 + registers.length + palette.length];
        // The layout must match loadState: videoMode in bits 0-7, status in 8-15, latch in bit 16,
        // data latch in 24-31. VRAM is not included.
        data[0] = videoMode | statusRegister << 8 | (addrLatch ? 65536 : 0) | dataLatch << 24;
        data[1] = vramAddr | accessCode << 16 | readBuffer << 24;
        data[2] = irqCounter | fineScroll << 8 | scanline << 16;
        System.arraycopy(registers, 0, data, 3, registers.length);
        System.arraycopy(palette, 0, data, 3 + registers.length, palette.length);
        return data;
    }

    /**
     * Restore state saved by {@link #saveState()}. Forces a full pattern cache
     * rebuild so the cache reflects the current VRAM contents.
     *
     * @param data blob produced by {@link #saveState()}
     */
    public final void loadState(int[] data) {
        int val;
        // VRAM is not restored, so every pattern is marked dirty and the cache is rebuilt from the
        // current VRAM.
        videoMode = (val = data[0]) & 0xFF;
        statusRegister = val >> 8 & 0xFF;
        addrLatch = (val >> 16 & 0xFF) != 0;
        dataLatch = val >>> 24;
        val = data[1];
        vramAddr = val & 0xFFFF;
        accessCode = val >> 16 & 0xFF;
        readBuffer = val >>> 24;
        val = data[2];
        irqCounter = val & 0xFF;
        fineScroll = val >> 8 & 0xFF;
        scanline = val >> 16 & 0xFFFF;
        System.arraycopy(data, 3, registers, 0, registers.length);
        System.arraycopy(data, 3 + registers.length, palette, 0, palette.length);
        // The derived bases are recomputed the same way writeAddress does.
        nameTableBase = (registers[2] & 0x0F & ~1) << 10;
        dirtyMin = 0;
        dirtyMax = 511;
        for (int i = patternDirty.length; i-- != 0; ) patternDirty[i] = true;
        spriteTableBase = ((registers[5] & ~1) & ~0x80) << 7;
        dirty = true;
    }
}
