/**
 * I/O port dispatch. Ports are decoded by address bits 7, 6 and 0; in
 * {@link Emulator#ggMode} ports 0-6 are handled separately. Controller state
 * is read from {@link Emulator#joypad1} and {@link Emulator#joypad2}, and
 * VDP accesses are routed to the {@link Ppu}.
 */
public final class IoRegisters {
	private Ppu ppu;
	// Bit 6 of GG port 0: 64 is an export machine. 0 would be a Japanese one, which reads the
	// port 0x3F bits back inverted.
	private static int regionFlag = 64;
	public int[] ioState;

	/**
	 * Construct an I/O bridge bound to the supplied PPU.
	 *
	 * @param ppu PPU that owns the data and control ports
	 */
	public IoRegisters(Ppu ppu, Bus bus) {
		this.ppu = ppu;
	}

	/**
	 * Initialize {@link #ioState}, the two bits set through the I/O control port.
	 */
	public final void init() {
		ioState = new int[2];
	}

	/**
	 * Write to an I/O port.
	 *
	 * @param addr port address
	 * @param val  byte to write
	 */
	public final void write(int addr, int val) {
		// In GG mode, writes to ports 0-6 are ignored.
		if (Emulator.ggMode && addr < 7) return;
		// Only bits 7, 6 and 0 decode, so 0xBE reaches writeData just as 0x80 does.
		switch (addr & 0xC1) {
			case 1:
				// Bit 5 moves up to bit 6 and bit 7 stays, both returned by port 0xC1.
				ioState[0] = (val & 0x20) << 1;
				ioState[1] = val & 0x80;
				if (regionFlag == 0) {
					ioState[0] = ~ioState[0];
					ioState[1] = ~ioState[1];
				}
				break;
			case 0x80:
				ppu.writeData(val);
				break;
			case 0x81:
				ppu.writeAddress(val);
				break;
		}
	}

	/**
	 * Read from an I/O port.
	 *
	 * @param addr port address
	 * @return byte returned to the CPU
	 */
	public final int read(int addr) {
		// Every port 0-6 returns here, so none of them reaches the decode below.
		if (Emulator.ggMode && addr < 7)
			switch (addr) {
				case 0x00:
					// Bit 6 is replaced by regionFlag.
					return (Emulator.ggStartPort & 0xBF) | regionFlag;
				case 0x06:
					return 0xFF;
				case 0x01: // fall through
				case 0x02: // fall through
				case 0x03: // fall through
				case 0x04: // fall through
				case 0x05:
					return 0;
			}
		switch (addr & 0xC1) {
			case 0x40:
				return ppu.getVCount();
			case 0x41:
				return 0;
			case 0x80:
				return ppu.readData();
			case 0x81:
				return ppu.readStatus();
			case 0xC0:
				return Emulator.joypad1;
			case 0xC1:
				// The low 6 bits come from joypad2 and the top two from ioState.
				return (Emulator.joypad2 & 0x3F) | ioState[0] | ioState[1];
		}
		// Only ports decoding to 0x00 or 0x01 reach this point.
		return 0xFF;
	}
}
