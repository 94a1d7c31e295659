/**
 * Z80 processor. Opcodes are decoded by their bit fields: x = op >> 6,
 * y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1. A register index
 * runs B, C, D, E, H, L, (HL), A; under a DD or FD prefix H, L and (HL)
 * stand for the halves of IX or IY and for (IX+d) or (IY+d).
 */
public final class Cpu {
    /** The interrupt line: the Ppu raises it for line and frame interrupts and clears it. */
    public static boolean irqPending;

    /**
     * The indices of F and A within reg.
     */
    private static final int F = 6, A = 7;
    /** Flags of a result: S, Z, the copies of bits 5 and 3, and P for even parity. */
    private static final int[] SZP = new int[256];
    /** The flag that each condition pair tests: NZ/Z, NC/C, PO/PE, P/M. */
    private static final int[] COND = {0x40, 1, 4, 0x80};

    static {
        for (int i = 0; i < 256; i++) {
            // Each fold XORs the high half onto the low half, so bit 0 of p ends as the XOR of all
            // eight bits. For example, 0x03 has two bits set, p is 0 and P is set.
            int p = i ^ i >> 4;
            p ^= p >> 2;
            p ^= p >> 1;
            SZP[i] = i & 0xA8 | (i == 0 ? 0x40 : 0) | (~p & 1) << 2;
        }
    }

    private final Bus bus;
    private final IoRegisters io;
    /** B, C, D, E, H, L, F, A: F sits at index 6, where opcodes mean (HL). alt is the second set. */
    int[] reg = new int[8], alt = new int[8];
    int ix, iy, sp, pc, iReg, rReg, im;
    boolean iff1, iff2, halted;
    /** Set by EI: no interrupt is taken before the next instruction has run. */
    private boolean eiDelay;
    /** The DD or FD prefix of the current instruction, or 0. */
    private int prefix;
    /** The memory operand's address, once an instruction has worked it out. */
    private int ea;
    /**
     * cycles is the cost of the current instruction. budget carries what is left, or overrun, from
     * one call of run to the next.
     */
    private int cycles, budget;

    public Cpu(Bus bus, IoRegisters io) {
        this.bus = bus;
        this.io = io;
    }

    public void reset() {
        for (int i = 0; i < 8; i++)
            reg[i] = alt[i] = 0;
        ix = iy = pc = iReg = rReg = im = budget = 0;
        // Where the BIOS leaves the stack: the top of RAM below the mapper registers.
        sp = 0xDFF0;
        iff1 = iff2 = halted = eiDelay = false;
    }

    /**
     * Run for the T-states given. An instruction that overruns is paid for out of the next
     * call, so 228 a line add up over a frame.
     */
    public void run(int tstates) {
        budget += tstates;
        while (budget > 0) {
            cycles = 0;
            if (irqPending && iff1 && !eiDelay) {
                // Taking the interrupt clears IFF1 and IFF2, so a line still raised is not taken
                // again until EI.
                halted = iff1 = iff2 = false;
                incR();
                // After HALT, pc is already past the HALT, so the return goes to the next
                // instruction.
                push(pc);
                // IM 2 reads the vector at I * 256 + 0xFF, the byte the idle data bus gives.
                if (im == 2) {
                    pc = read16(iReg << 8 | 0xFF);
                    cycles = 19;
                } else {
                    // IM 0 and IM 1 both go to 0038.
                    pc = 0x38;
                    cycles = 13;
                }
            } else {
                // The delay covers one instruction only: the one after EI runs, then interrupts
                // can be taken.
                eiDelay = false;
                if (halted) {
                    // HALT runs NOPs until an interrupt comes, and they count in R.
                    incR();
                    cycles = 4;
                } else {
                    step();
                }
            }
            // The loop ends with budget at 0 or below. A negative remainder is taken out of the
            // next call.
            budget -= cycles;
        }
    }

    public int[] saveState() {
        // Slots 0-7 hold reg, 8-15 alt, 16-22 IX, IY, SP, PC, I, R and IM, 23 the flag bits and 24
        // budget. loadState reads the same slots.
        int[] s = new int[25];
        System.arraycopy(reg, 0, s, 0, 8);
        System.arraycopy(alt, 0, s, 8, 8);
        s[16] = ix;
        s[17] = iy;
        s[18] = sp;
        s[19] = pc;
        s[20] = iReg;
        s[21] = rReg;
        s[22] = im;
        s[23] = (iff1 ? 1 : 0) | (iff2 ? 2 : 0) | (halted ? 4 : 0) | (eiDelay ? 8 : 0) | (irqPending ? 16 : 0);
        s[24] = budget;
        return s;
    }

    public void loadState(int[] s) {
        // s needs at least 25 entries in the layout that saveState writes.
        System.arraycopy(s, 0, reg, 0, 8);
        System.arraycopy(s, 8, alt, 0, 8);
        ix = s[16];
        iy = s[17];
        sp = s[18];
        pc = s[19];
        iReg = s[20];
        rReg = s[21];
        im = s[22];
        iff1 = (s[23] & 1) != 0;
        iff2 = (s[23] & 2) != 0;
        halted = (s[23] & 4) != 0;
        eiDelay = (s[23] & 8) != 0;
        irqPending = (s[23] & 16) != 0;
        budget = s[24];
    }

    private int read(int addr) {
        return bus.read(addr);
    }

    private void write(int addr, int val) {
        bus.write(addr, val);
    }

    private int read16(int addr) {
        // The high byte's address wraps, so a word at FFFF takes its high byte from 0000.
        return read(addr) | read(addr + 1 & 0xFFFF) << 8;
    }

    private void write16(int addr, int val) {
        write(addr, val & 0xFF);
        write(addr + 1 & 0xFFFF, val >> 8);
    }

    private int fetch() {
        int v = read(pc);
        pc = pc + 1 & 0xFFFF;
        return v;
    }

    private int fetch16() {
        int v = read16(pc);
        pc = pc + 2 & 0xFFFF;
        return v;
    }

    /** An opcode fetch: R counts it in its low 7 bits. */
    private int fetchOp() {
        incR();
        return fetch();
    }

    private void incR() {
        // Bit 7 stays as LD R,A left it. 0x7F becomes 0x00 and 0xFF becomes 0x80.
        rReg = rReg & 0x80 | rReg + 1 & 0x7F;
    }

    private void push(int v) {
        // SP drops by 2 before the write, so the low byte goes at the new SP.
        sp = sp - 2 & 0xFFFF;
        write16(sp, v);
    }

    private int pop() {
        int v = read16(sp);
        sp = sp + 2 & 0xFFFF;
        return v;
    }

    private int hl() {
        return prefix == 0xDD ? ix : prefix == 0xFD ? iy : reg[4] << 8 | reg[5];
    }

    private void setHL(int v) {
        if (prefix == 0xDD)
            ix = v;
        else if (prefix == 0xFD)
            iy = v;
        else {
            reg[4] = v >> 8;
            reg[5] = v & 0xFF;
        }
    }

    /** BC, DE, HL, SP by p. */
    private int rp(int p) {
        // BC is reg 0 and 1 and DE is reg 2 and 3, so p << 1 is the index of the high byte.
        return p == 2 ? hl() : p == 3 ? sp : reg[p << 1] << 8 | reg[p << 1 | 1];
    }

    private void setRp(int p, int v) {
        if (p == 2)
            setHL(v);
        else if (p == 3)
            sp = v;
        else {
            reg[p << 1] = v >> 8;
            reg[p << 1 | 1] = v & 0xFF;
        }
    }

    private int get8(int n) {
        switch (n) {
            // Under a prefix these are the halves of IX or IY; without one, H and L.
            case 4: return hl() >> 8;
            case 5: return hl() & 0xFF;
            // ea must already be set by mem or cb. reg[6] is F, so this case cannot fall through
            // to the default.
            case 6: return read(ea);
            default: return reg[n];
        }
    }

    private void set8(int n, int v) {
        switch (n) {
            case 4: setHL(v << 8 | hl() & 0xFF); break;
            case 5: setHL(hl() & 0xFF00 | v); break;
            case 6: write(ea, v); break;
            default: reg[n] = v;
        }
    }

    /** HL, or IX/IY plus the displacement byte that follows the opcode. */
    private int addrHL() {
        if (prefix == 0)
            return hl();
        cycles += 8;
        // The displacement is signed, so IX = 0x1000 with d = 0xFE gives 0x0FFE.
        return hl() + (byte) fetch() & 0xFFFF;
    }

    /**
     * Works out the address where operand n is (HL). The prefix is then dropped, so that in
     * LD H,(IX+d) the other operand is the real H.
     */
    private void mem(int n) {
        if (n == 6) {
            ea = addrHL();
            prefix = 0;
            cycles += 3;
        }
    }

    private boolean cond(int y) {
        // y >> 1 picks the flag and bit 0 says whether it must be set. y = 0 (NZ) holds with Z
        // clear, and y = 1 (Z) with Z set.
        return ((reg[F] & COND[y >> 1]) != 0) == ((y & 1) != 0);
    }

    /** Exchanges registers from to to with the second set. */
    private void swap(int from, int to) {
        // swap(F, 8) exchanges AF and swap(0, 6) exchanges BC, DE and HL. IX and IY are never
        // exchanged.
        for (int i = from; i < to; i++) {
            int t = reg[i];
            reg[i] = alt[i];
            alt[i] = t;
        }
    }

    /** ADD, ADC, SUB, SBC, AND, XOR, OR, CP by op. */
    private void alu(int op, int v) {
        int a = reg[A], c = reg[F] & 1, res;
        switch (op) {
            // AND sets H. AND, XOR and OR clear N and C, and take P from parity.
            case 4: reg[A] = a &= v; reg[F] = SZP[a] | 0x10; return;
            case 5: reg[A] = a ^= v; reg[F] = SZP[a]; return;
            case 6: reg[A] = a |= v; reg[F] = SZP[a]; return;
        }
        // Only ADC (1) and SBC (3) add the carry. CP (7) is a SUB that leaves A as it was.
        if ((op & 1) == 0 || op == 7)
            c = 0;
        if (op < 2) {
            res = a + v + c;
            // Overflow when both operands have one sign and the result the other: 0x7F + 1.
            reg[F] = ((a ^ res) & (v ^ res) & 0x80) >> 5;
        } else {
            res = a - v - c;
            // N is set. Overflow happens when the operands differ in sign and the result's sign
            // differs from A, as in 0x80 - 1 = 0x7F.
            reg[F] = ((a ^ v) & (a ^ res) & 0x80) >> 5 | 2;
        }
        // SZP's parity bit is dropped because P means overflow here. res >> 8 & 1 is the carry or
        // borrow: 0x10 - 0x20 = -0x10, whose bit 8 is set.
        reg[F] |= SZP[res & 0xFF] & ~4 | (a ^ v ^ res) & 0x10 | res >> 8 & 1;
        if (op != 7)
            reg[A] = res & 0xFF;
    }

    /** INC when dec is 0, DEC when it is 1; C is kept. */
    private int incDec(int v, int dec) {
        int res = v + 1 - 2 * dec & 0xFF;
        // H is the carry or borrow at bit 4, so INC 0x0F and DEC 0x10 both set it. P is set for
        // INC into 0x80 or DEC into 0x7F.
        reg[F] = reg[F] & 1 | SZP[res] & ~4 | (v ^ res ^ 1) & 0x10 | (res == 0x80 - dec ? 4 : 0) | dec << 1;
        return res;
    }

    /** RLC, RRC, RL, RR, SLA, SRA, SLL, SRL by op. */
    private int rot(int op, int v) {
        // c is the bit shifted out: bit 7 for the left shifts (even op) and bit 0 for the right
        // ones.
        int c = (op & 1) == 0 ? v >> 7 : v & 1;
        switch (op) {
            case 0: v = v << 1 | c; break;
            case 1: v = v >> 1 | c << 7; break;
            case 2: v = v << 1 | reg[F] & 1; break;
            case 3: v = v >> 1 | (reg[F] & 1) << 7; break;
            case 4: v <<= 1; break;
            case 5: v = v >> 1 | v & 0x80; break;
            case 6: v = v << 1 | 1; break;
            default: v >>= 1;
        }
        v &= 0xFF;
        // H and N end clear.
        reg[F] = SZP[v] | c;
        return v;
    }

    /** ADC HL,v or SBC HL,v: every flag from the 16-bit result. */
    private void adcSbc16(int v, boolean sub) {
        int a = hl(), res = sub ? a - v - (reg[F] & 1) : a + v + (reg[F] & 1);
        int ov = sub ? (a ^ v) & (a ^ res) : ~(a ^ v) & (a ^ res);
        // ov >> 13 & 4 moves bit 15 of the overflow into P. H is the carry out of bit 11.
        reg[F] = res >> 8 & 0xA8 | ((res & 0xFFFF) == 0 ? 0x40 : 0) | (a ^ v ^ res) >> 8 & 0x10 | ov >> 13 & 4 | (sub ? 2 : 0) | res >> 16 & 1;
        setHL(res & 0xFFFF);
    }

    private void jr(boolean taken) {
        int d = (byte) fetch();
        // d counts from the address after the displacement. JR costs 7 not taken and 12 taken;
        // DJNZ costs 8 and 13.
        cycles += 7;
        if (taken) {
            pc = pc + d & 0xFFFF;
            cycles += 5;
        }
    }

    private void step() {
        prefix = 0;
        int op = fetchOp();
        // Each DD or FD costs 4 T-states and the last one counts, so DD FD 21 loads IY.
        while (op == 0xDD || op == 0xFD) {
            prefix = op;
            cycles += 4;
            op = fetchOp();
        }
        int y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, v;
        switch (op >> 6) {
            case 0:
                switch (z) {
                    case 0:
                        if (y == 0) {
                            cycles += 4;
                        } else if (y == 1) {
                            swap(F, 8);
                            cycles += 4;
                        } else if (y == 2) {
                            // DJNZ decrements B, which is reg 0.
                            reg[0] = reg[0] - 1 & 0xFF;
                            cycles++;
                            jr(reg[0] != 0);
                        } else {
                            // y = 3 is JR. For y 4-7, y - 4 selects NZ, Z, NC or C, the first two
                            // condition pairs only.
                            jr(y == 3 || cond(y - 4));
                        }
                        return;
                    case 1:
                        if (q == 0) {
                            setRp(p, fetch16());
                            cycles += 10;
                        } else {
                            int a = hl(), b = rp(p), res = a + b;
                            // ADD HL keeps S, Z and P. Bits 5 and 3 and H come from the high byte,
                            // and res >> 16 is the carry.
                            reg[F] = reg[F] & 0xC4 | res >> 8 & 0x28 | (a ^ b ^ res) >> 8 & 0x10 | res >> 16;
                            setHL(res & 0xFFFF);
                            cycles += 11;
                        }
                        return;
                    case 2:
                        if (p == 2) {
                            v = fetch16();
                            if (q == 0)
                                write16(v, hl());
                            else
                                setHL(read16(v));
                            cycles += 16;
                            return;
                        }
                        v = p == 3 ? fetch16() : rp(p);
                        if (q == 0)
                            write(v, reg[A]);
                        else
                            reg[A] = read(v);
                        cycles += p == 3 ? 13 : 7;
                        return;
                    case 3:
                        // INC rp and DEC rp wrap at 16 bits and set no flags.
                        setRp(p, rp(p) + 1 - 2 * q & 0xFFFF);
                        cycles += 6;
                        return;
                    case 4:
                    case 5:
                        // For (IX+d) this fetches d before get8 reads the operand.
                        mem(y);
                        set8(y, incDec(get8(y), z & 1));
                        cycles += y == 6 ? 8 : 4;
                        return;
                    case 6:
                        // The prefix is kept here because mem clears it.
                        int pre = prefix;
                        mem(y);
                        set8(y, fetch());
                        // LD (IX+d),n reads n while it adds d, so it takes 19, not 22.
                        cycles += y == 6 && pre != 0 ? 4 : 7;
                        return;
                    default:
                        cycles += 4;
                        int a = reg[A], f = reg[F];
                        if (y < 4) {
                            // RLCA, RRCA, RLA, RRA: like the CB rotates, but S, Z and P are kept.
                            reg[A] = rot(y, a);
                            // The rotate's C and bits 5 and 3 are taken over; H and N end clear.
                            reg[F] = f & 0xC4 | reg[F] & 0x29;
                        } else if (y == 4) {
                            // DAA: 0x15 + 0x27 = 0x3C, and adding 6 gives 0x42.
                            int corr = 0, c = f & 1;
                            if ((f & 0x10) != 0 || (a & 0xF) > 9)
                                corr = 6;
                            if (c != 0 || a > 0x99) {
                                corr |= 0x60;
                                c = 1;
                            }
                            int res = ((f & 2) != 0 ? a - corr : a + corr) & 0xFF;
                            reg[F] = SZP[res] | (a ^ res) & 0x10 | f & 2 | c;
                            reg[A] = res;
                        } else if (y == 5) {
                            reg[A] = a ^= 0xFF;
                            // CPL sets H and N.
                            reg[F] = f & 0xC5 | a & 0x28 | 0x12;
                        } else {
                            // SCF sets C; CCF moves C into H and flips it.
                            reg[F] = (f & 0xC4 | a & 0x28 | (y == 6 ? 1 : (f & 1) << 4 | (f & 1) ^ 1));
                        }
                        return;
                }
            case 1:
                if (op == 0x76) {
                    halted = true;
                } else {
                    // Only one of y and z can be 6, because 6,6 is HALT. Running mem(y) first
                    // makes LD (IX+d),H store the real H.
                    mem(y);
                    mem(z);
                    set8(y, get8(z));
                }
                cycles += 4;
                return;
            case 2:
                mem(z);
                alu(y, get8(z));
                cycles += 4;
                return;
        }
        switch (z) {
            case 0:
                cycles += 5;
                if (cond(y)) {
                    pc = pop();
                    cycles += 6;
                }
                return;
            case 1:
                if (q == 0) {
                    v = pop();
                    if (p == 3) {
                        // POP AF puts the high byte in A and the low byte in F.
                        reg[A] = v >> 8;
                        reg[F] = v & 0xFF;
                    } else {
                        setRp(p, v);
                    }
                    cycles += 10;
                } else if (p == 0) {
                    pc = pop();
                    cycles += 10;
                } else if (p == 1) {
                    swap(0, 6);
                    cycles += 4;
                } else if (p == 2) {
                    // JP (HL) jumps to HL itself, not to the word stored there.
                    pc = hl();
                    cycles += 4;
                } else {
                    sp = hl();
                    cycles += 6;
                }
                return;
            case 2:
                v = fetch16();
                if (cond(y))
                    pc = v;
                cycles += 10;
                return;
            case 3:
                switch (y) {
                    case 0: pc = fetch16(); cycles += 10; return;
                    case 1: cb(); return;
                    case 2: io.write(fetch(), reg[A]); cycles += 11; return;
                    case 3: reg[A] = io.read(fetch()); cycles += 11; return;
                    case 4:
                        v = read16(sp);
                        write16(sp, hl());
                        setHL(v);
                        cycles += 19;
                        return;
                    case 5:
                        // EX DE,HL swaps the real HL even under a prefix.
                        for (int i = 2; i < 4; i++) {
                            v = reg[i];
                            reg[i] = reg[i + 2];
                            reg[i + 2] = v;
                        }
                        cycles += 4;
                        return;
                    default:
                        // DI (y 6) clears both flip-flops. EI (y 7) sets them and holds off
                        // interrupts for one instruction.
                        iff1 = iff2 = eiDelay = y == 7;
                        cycles += 4;
                        return;
                }
            case 4:
                v = fetch16();
                cycles += 10;
                if (cond(y)) {
                    push(pc);
                    pc = v;
                    cycles += 7;
                }
                return;
            case 5:
                if (q == 0) {
                    push(p == 3 ? reg[A] << 8 | reg[F] : rp(p));
                    cycles += 11;
                } else if (p == 0) {
                    v = fetch16();
                    push(pc);
                    pc = v;
                    cycles += 17;
                } else {
                    ed();
                }
                return;
            case 6:
                alu(y, fetch());
                cycles += 7;
                return;
            default:
                push(pc);
                // RST jumps to y * 8, so RST 38 goes to 0038.
                pc = y << 3;
                cycles += 11;
        }
    }

    /** CB: rotates, BIT, RES, SET. DD CB d op works on (IX+d) and copies the result to op's register. */
    private void cb() {
        int op, n;
        boolean indexed = prefix != 0;
        // In DD CB d op, d comes before the opcode, and that opcode fetch does not count in R.
        if (indexed) {
            ea = addrHL();
            prefix = 0;
            op = fetch();
            n = 6;
        } else {
            op = fetchOp();
            n = op & 7;
            if (n == 6) {
                ea = hl();
                cycles += 4;
            }
        }
        int y = op >> 3 & 7, v = get8(n);
        cycles += 8;
        switch (op >> 6) {
            case 0: v = rot(y, v); break;
            case 1:
                int bit = v & 1 << y;
                // Z and P are set when the bit is clear, and S only when bit 7 is tested and set.
                // H is set, N cleared and C kept.
                reg[F] = reg[F] & 1 | 0x10 | (bit == 0 ? 0x44 : bit & 0x80) | v & 0x28;
                return;
            case 2: v &= ~(1 << y); break;
            default: v |= 1 << y;
        }
        set8(n, v);
        if (n == 6)
            cycles += 3;
        // With the prefix cleared, a register field of 4 or 5 here means the real H or L.
        if (indexed && (op & 7) != 6)
            set8(op & 7, v);
    }

    private void ed() {
        prefix = 0;
        int op = fetchOp(), y = op >> 3 & 7, z = op & 7, p = y >> 1, v;
        cycles += 8;
        // Ops 10yyyzzz with y 4-7 and z 0-3 form the block group.
        if (op >> 6 == 2 && z < 4 && y >= 4) {
            block(y, z);
            return;
        }
        // ED opcodes outside 40-7F and the block group do nothing.
        if (op >> 6 != 1)
            return;
        switch (z) {
            case 0:
                // IN (C) with y = 6 only sets the flags.
                v = io.read(reg[1]);
                reg[F] = reg[F] & 1 | SZP[v];
                if (y != 6)
                    reg[y] = v;
                cycles += 4;
                return;
            case 1:
                // OUT (C) with y = 6 writes 0.
                io.write(reg[1], y == 6 ? 0 : reg[y]);
                cycles += 4;
                return;
            case 2:
                // Even y is SBC HL and odd y is ADC HL.
                adcSbc16(rp(p), (y & 1) == 0);
                cycles += 7;
                return;
            case 3:
                v = fetch16();
                if ((y & 1) == 0)
                    write16(v, rp(p));
                else
                    setRp(p, read16(v));
                cycles += 12;
                return;
            case 4:
                // Every z = 4 opcode is NEG, done as 0 - A through SUB, so its flags follow SUB.
                v = reg[A];
                reg[A] = 0;
                alu(2, v);
                return;
            case 5:
                // RETN and RETI both restore IFF1 from IFF2.
                iff1 = iff2;
                pc = pop();
                cycles += 6;
                return;
            case 6:
                // y & 3 gives IM 0, 0, 1, 2.
                im = Math.max(0, (y & 3) - 1);
                return;
        }
        if (y < 4) {
            cycles++;
            if (y == 0)
                iReg = reg[A];
            else if (y == 1)
                rReg = reg[A];
            else {
                reg[A] = y == 2 ? iReg : rReg;
                reg[F] = reg[F] & 1 | SZP[reg[A]] & ~4 | (iff2 ? 4 : 0);
            }
        } else if (y < 6) {
            // RRD turns the three digits A low, (HL) high, (HL) low one place right; RLD left.
            int a = reg[A], m = read(v = hl());
            if (y == 4) {
                write(v, (a << 4 | m >> 4) & 0xFF);
                reg[A] = a & 0xF0 | m & 0xF;
            } else {
                write(v, (m << 4 | a & 0xF) & 0xFF);
                reg[A] = a & 0xF0 | m >> 4;
            }
            reg[F] = reg[F] & 1 | SZP[reg[A]];
            cycles += 10;
        }
    }

    /** LDI, CPI, INI, OUTI by z; y 5 and 7 go down, y 6 and 7 repeat. */
    private void block(int y, int z) {
        // LD and CP decrement BC; the I/O forms recompute bc to count B alone.
        int d = (y & 1) == 0 ? 1 : -1, hl = hl(), bc = rp(0) - 1 & 0xFFFF, v;
        boolean repeat;
        cycles += 8;
        if (z == 0) {
            write(rp(1), read(hl));
            setRp(1, rp(1) + d & 0xFFFF);
            // S, Z and C are kept and H and N cleared. P stays set while BC is nonzero.
            reg[F] = reg[F] & 0xC1 | (bc != 0 ? 4 : 0);
            repeat = bc != 0;
        } else if (z == 1) {
            v = read(hl);
            int res = reg[A] - v & 0xFF;
            reg[F] = reg[F] & 1 | SZP[res] & ~4 | (reg[A] ^ v ^ res) & 0x10 | (bc != 0 ? 4 : 0) | 2;
            // The compare also stops repeating once A matches.
            repeat = bc != 0 && res != 0;
        } else {
            // Only B is decremented, so 0x0100 becomes 0x0000.
            bc = rp(0) - 0x100 & 0xFFFF;
            int k;
            if (z == 2) {
                write(hl, v = io.read(reg[1]));
                k = reg[1] + d & 0xFF;
            } else {
                io.write(reg[1], v = read(hl));
                k = hl + d & 0xFF;
            }
            // N is bit 7 of the byte moved; H, C and P come from that byte plus C+-1 (or L).
            k += v;
            reg[F] = SZP[bc >> 8] & ~4 | v >> 6 & 2 | (k > 255 ? 0x11 : 0) | SZP[k & 7 ^ bc >> 8] & 4;
            repeat = bc >> 8 != 0;
        }
        setRp(0, bc);
        setHL(hl + d & 0xFFFF);
        // A repeat puts pc back on the ED prefix, so each pass is a step of its own and interrupts
        // can come between passes.
        if (y >= 6 && repeat) {
            pc = pc - 2 & 0xFFFF;
            cycles += 5;
        }
    }
}
