/**
 * Memory map: the cartridge ROM in three 16 KiB slots at 0000-BFFF, paged
 * by writes to FFFD-FFFF, and 8 KiB of RAM at C000, mirrored at E000.
 */
public final class Bus {
    private final byte[] rom;
    private final int pages;
    public final byte[] ram = new byte[8192];
    /** The ROM page in each slot; at reset 0, 1 and 2. */
    public final int[] page = new int[3];

    public Bus(byte[] rom) {
        // A ROM that is not a whole number of pages is padded, so every page is 16 KiB.
        pages = (rom.length + 0x3FFF) >> 14;
        this.rom = new byte[pages << 14];
        System.arraycopy(rom, 0, this.rom, 0, rom.length);
        for (int i = 0; i < 3; i++)
            page[i] = i % pages;
    }

    public int read(int addr) {
        // The first 1 KiB always reads page 0, where the interrupt vectors are.
        if (addr < 0x400)
            return rom[addr] & 0xFF;
        if (addr < 0xC000)
            return rom[page[addr >> 14] << 14 | addr & 0x3FFF] & 0xFF;
        // Only the low 13 bits pick the RAM byte, so E000 reaches the same byte as C000.
        return ram[addr & 0x1FFF] & 0xFF;
    }

    public void write(int addr, int val) {
        if (addr < 0xC000)
            return;
        // FFFD-FFFF are stored to RAM too, so reading them gives back the last page written.
        ram[addr & 0x1FFF] = (byte) val;
        // FFFD selects slot 0's page, FFFE slot 1's and FFFF slot 2's. For example, page 9 of an
        // 8-page ROM is page 1.
        if (addr >= 0xFFFD)
            page[addr - 0xFFFD] = val % pages;
    }
}
