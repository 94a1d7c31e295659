import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules of the mapper and the video chip that a game shows only when they break. */
public class MachineTest {
    @Test
    public void mapperPagesRomAndMirrorsRam() {
        // Each byte of a 4-page ROM holds its page's number.
        byte[] rom = new byte[4 << 14];
        for (int i = 0; i < rom.length; i++)
            rom[i] = (byte) (i >> 14);
        Bus bus = new Bus(rom);
        // Before any mapper write, slot 2 holds page 2.
        assertEquals(2, bus.read(0x8000));
        bus.write(0xFFFF, 7);
        // FFFF selects slot 2. Page 7 of a 4-page ROM wraps to 3.
        assertEquals(3, bus.read(0xBFFF));
        bus.write(0xFFFD, 2);
        // The first 1 KB stays page 0 whatever FFFD selects.
        assertEquals(0, bus.read(0x03FF));
        assertEquals(2, bus.read(0x0400));
        bus.write(0x4000, 9);
        // Writes to the ROM area change nothing.
        assertEquals(1, bus.read(0x4000));
        bus.write(0xC123, 0x5A);
        // The 8 KB of RAM at C000 is mirrored at E000.
        assertEquals(0x5A, bus.read(0xE123));
        // The mapper write also lands in RAM, unwrapped.
        assertEquals(7, bus.read(0xFFFF));
    }

    @Test
    public void vCounterJumpsInNtscAndPal() {
        Ppu ppu = new Ppu(new int[256 * 192]);
        IoRegisters io = new IoRegisters(ppu, null);
        // Each row is mode, scanline and expected V counter. NTSC 219 - 6 = 0xD5 and 261 - 6 =
        // 0xFF; PAL 243 - 57 = 0xBA and 312 - 57 = 0xFF.
        int[][] lines = {{0, 218, 218}, {0, 219, 0xD5}, {0, 261, 0xFF}, {1, 242, 242}, {1, 243, 0xBA}, {1, 312, 0xFF}};
        for (int i = 0; i < lines.length; i++) {
            Ppu.videoMode = lines[i][0];
            ppu.scanline = lines[i][1];
            assertEquals(lines[i][2], io.read(0x7E));
        }
        // videoMode is static, so NTSC is put back for other tests.
        Ppu.videoMode = 0;
    }

    /** Sets the VDP address (or register) with two control bytes, then writes the data. */
    private static void vdp(Ppu ppu, int low, int high, int[] data) {
        // The second byte's top bits choose: 01 writes VRAM, 10 a register (low bits) and 11 CRAM.
        ppu.writeAddress(low);
        ppu.writeAddress(high);
        for (int i = 0; i < data.length; i++)
            ppu.writeData(data[i]);
    }

    @Test
    public void resetPointsTheTablesAtTheirDefaults() {
        int[] frame = new int[256 * 192];
        Ppu ppu = new Ppu(frame);
        Emulator.smsMode = true;
        Ppu.endColumn = 32;
        ppu.reset();
        // Before registers 2 and 5 are written: colour 1 in pattern 0's top row, colour 1 white,
        // display on. The name table at 3800 is zero, so line 0 is all pattern 0.
        vdp(ppu, 0x00, 0x40, new int[] {0xFF});
        vdp(ppu, 0x01, 0xC0, new int[] {0x3F});
        vdp(ppu, 0x40, 0x81, new int[] {});
        ppu.renderLine(0);
        assertEquals(0xFFFFFF, frame[0] & 0xFFFFFF);
    }

    @Test
    public void zoomedSpriteAtTheRightEdgeIsCut() {
        int[] frame = new int[256 * 192];
        Ppu ppu = new Ppu(frame);
        Emulator.smsMode = true;
        ppu.reset();
        int[] none = {};
        // Display on with zoomed sprites; the sprite table at 3F00; colour 1 in pattern 1's top
        // row; sprite colour 1 white; sprite 0 on line 1 at x 255 with pattern 1, then the end.
        vdp(ppu, 0x41, 0x81, none);
        // Register 5 = FF puts the sprite table at (FF & 7E) << 7 = 3F00.
        vdp(ppu, 0xFF, 0x85, none);
        // Patterns are 32 bytes, so 0020 is pattern 1.
        vdp(ppu, 0x20, 0x40, new int[] {0xFF});
        // CRAM 0x11 is colour 1 of the sprite palette, 16 + 1.
        vdp(ppu, 0x11, 0xC0, new int[] {0x3F});
        // Y bytes at 3F00: sprite 0 at 0, and D0 ends the list at sprite 1.
        vdp(ppu, 0x00, 0x7F, new int[] {0x00, 0xD0});
        // X and pattern pairs start at 3F80.
        vdp(ppu, 0x80, 0x7F, new int[] {0xFF, 0x01});
        ppu.renderLine(1);
        assertEquals(0xFFFFFF, frame[256 + 255] & 0xFFFFFF);
    }
}
