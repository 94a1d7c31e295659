import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Z80 rules that the games rest on, each group run as a small program from ROM. */
public class CpuTest {
    private Bus bus;

    /** Runs a program for the T-states given; each part is "address:hex bytes". */
    private Cpu run(int tstates, boolean irq, String... parts) {
        // One 16 KB page; every part must fit inside it, as a write past 0x3FFF throws.
        byte[] rom = new byte[0x4000];
        for (int p = 0; p < parts.length; p++) {
            // The first four characters are the hex address and the fifth is the colon. Spaces in
            // the bytes only group them for reading.
            int at = Integer.parseInt(parts[p].substring(0, 4), 16);
            String hex = parts[p].substring(5).replace(" ", "");
            for (int i = 0; i < hex.length(); i += 2)
                rom[at++] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        bus = new Bus(rom);
        Cpu cpu = new Cpu(bus, new IoRegisters(new Ppu(new int[256 * 192]), bus));
        cpu.reset();
        // irqPending is static, so every run sets it and no earlier test's value carries over.
        Cpu.irqPending = irq;
        cpu.run(tstates);
        return cpu;
    }

    /** The n-th word pushed on a stack that starts at D000, flags' bits 5 and 3 left out. */
    private int pushed(int n) {
        // Each push lowers SP by 2 before writing, so n 0 is at CFFE, n 1 at CFFC, and the low
        // byte comes first.
        int at = 0xD000 - 2 * (n + 1);
        // 0xFFD7 also clears bits 5 and 3 of a pushed register pair's low byte.
        return (bus.read(at) | bus.read(at + 1) << 8) & 0xFFD7;
    }

    @Test
    public void eightBitArithmeticFlagsAndDaa() {
        // LD SP,D000; LD A,7F; ADD A,1; PUSH AF; SUB 81; PUSH AF; LD A,15; ADD A,27; DAA; PUSH AF;
        // SUB 15; DAA; PUSH AF; LD A,80; DEC A; PUSH AF; HALT
        run(500, false, "0000:3100D0 3E7F C601 F5 D681 F5 3E15 C627 27 F5 D615 27 F5 3E80 3D F5 76");
        assertEquals(0x8094, pushed(0)); // S, H and V: 0x7F + 1
        assertEquals(0xFF93, pushed(1)); // S, H, N and C: 0x80 - 0x81
        assertEquals(0x4214, pushed(2)); // 0x15 + 0x27 = 0x42 in BCD, H and P
        assertEquals(0x2706, pushed(3)); // 0x42 - 0x15 = 0x27, P and N
        assertEquals(0x7F16, pushed(4)); // H, V and N: DEC 0x80
    }

    @Test
    public void sixteenBitCarriesAndOverflow() {
        // LD SP,D000; LD HL,8FFF; LD DE,F001; ADD HL,DE; PUSH AF; PUSH HL; LD HL,8000; LD DE,1;
        // OR A; SBC HL,DE; PUSH AF; PUSH HL; LD HL,FFFF; ADC HL,DE; PUSH AF; PUSH HL; HALT
        run(500, false, "0000:3100D0 21FF8F 1101F0 19 F5 E5 210080 110100 B7 ED52 F5 E5 21FFFF ED5A F5 E5 76");
        assertEquals(0x0011, pushed(0) & 0xFF); // H from bit 11, C from bit 15
        // 0x8FFF + 0xF001 = 0x18000, which leaves 0x8000 and a carry out.
        assertEquals(0x8000, pushed(1));
        assertEquals(0x0016, pushed(2) & 0xFF); // 0x8000 - 1 overflows: H, V, N
        // The mask made 0x7FFF into 0x7FD7, and OR 0x28 puts bits 5 and 3 back.
        assertEquals(0x7FFF, pushed(3) | 0x28);
        assertEquals(0x0051, pushed(4) & 0xFF); // 0xFFFF + 1: Z, H, C
        // The SBC left C clear, so ADC adds no carry: 0xFFFF + 1 wraps to 0.
        assertEquals(0x0000, pushed(5));
    }

    @Test
    public void indexRegistersWithDisplacementAndTStates() {
        // LD IX,C010; LD (IX-2),5; INC (IX-2); LD A,(IX-2); LD IY,C000; LD (IY+3),A;
        // SET 0,(IY+3); RLC (IY+3) copied to B; LD IXH,12; HALT
        Cpu cpu = run(165, false, "0000:DD2110C0 DD36FE05 DD34FE DD7EFE FD2100C0 FD7703 FDCB03C6 FDCB0300 DD2612 76");
        assertEquals(6, bus.read(0xC00E));
        // Here reg[7] is A and reg[0] is B.
        assertEquals(6, cpu.reg[7]);
        // 6 with bit 0 set is 7, and RLC 7 = 0x0E.
        assertEquals(0x0E, bus.read(0xC003));
        assertEquals(0x0E, cpu.reg[0]);
        // Writing IXH changes only the high byte of C010.
        assertEquals(0x1210, cpu.ix);
        // 165 T-states end just before the HALT, after 18 opcode fetches.
        assertEquals(0x20, cpu.pc);
        // All nine instructions are prefixed and count two fetches each: 9 x 2 = 18.
        assertEquals(18, cpu.rReg);
    }

    @Test
    public void blockInstructionsRepeat() {
        // LD HL,0; LD DE,C000; LD BC,5; LDIR; LD HL,C000; LD BC,5; LD A,11; CPIR; HALT
        Cpu cpu = run(130, false, "0000:210000 1100C0 010500 EDB0 2100C0 010500 3E11 EDB1 76");
        assertEquals(0x0B, cpu.pc);
        assertEquals(0, cpu.reg[0] << 8 | cpu.reg[1]);
        for (int i = 0; i < 5; i++)
            assertEquals(bus.read(i), bus.read(0xC000 + i));
        cpu.run(200);
        // 0x11 is the fourth byte: the search stops after it with Z, and BC left at 1 gives P.
        assertEquals(0xC004, cpu.reg[4] << 8 | cpu.reg[5]);
        assertEquals(1, cpu.reg[0] << 8 | cpu.reg[1]);
        assertEquals(0x44, cpu.reg[6] & 0x44);
    }

    @Test
    public void interruptAfterTheInstructionFollowingEiAndOutOfHalt() {
        // LD SP,D000; IM 1; EI; INC A; INC A; HALT, and at 38: LD B,A; RET
        Cpu cpu = run(200, true, "0000:3100D0 ED56 FB 3C 3C 76", "0038:47 C9");
        // B = 1 shows the interrupt came after the first INC A, not right after EI. Taking it
        // disables interrupts, so the still-pending request is not taken again.
        assertEquals(1, cpu.reg[0]);
        assertTrue(cpu.halted);
        // LD SP,D000; IM 1; EI; HALT; INC A; HALT, and at 38: INC B; RET
        cpu = run(1000, false, "0000:3100D0 ED56 FB 76 3C 76", "0038:04 C9");
        // With no request, HALT holds with interrupts on and A stays 0.
        assertEquals(0, cpu.reg[0]);
        Cpu.irqPending = true;
        cpu.run(100);
        assertEquals(1, cpu.reg[0]);
        assertEquals(1, cpu.reg[7]);
        // The return address is the INC A after the HALT at 0006, not the HALT itself.
        assertEquals(0x0007, pushed(0));
    }

    @Test
    public void im2TakesItsVectorThroughI() {
        // LD SP,D000; LD A,1; LD I,A; IM 2; EI; NOP; JR $; the vector at 01FF points to 0050:
        // LD B,2A; JR $
        Cpu cpu = run(200, true, "0000:3100D0 3E01 ED47 ED5E FB 00 18FE", "01FF:5000", "0050:062A 18FE");
        assertEquals(0x2A, cpu.reg[0]);
    }
}
