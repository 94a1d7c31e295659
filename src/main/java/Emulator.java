import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The machine: builds the Ppu, Bus, IoRegisters and Cpu for the ROM that the
 * ROM attribute names, runs frames on a thread of its own, turns keys into
 * the pad and shows the pause menu.
 */
public final class Emulator extends GameScreen implements Runnable {
    public static Emulator instance;
    public static JavaGear midlet;
    public static boolean running, smsMode, ggMode;
    /** 0 draws the window unscaled, 1 the menu, 2 the window scaled to the display's width. */
    public static int screenMode;
    public static int[] pixels = new int[256 * 192];
    public static int scanLength = 256, pixelOffset, screenX, screenY, screenWidth, screenHeight;
    public static int lastKey;
    /** Active low: a pressed button reads 0. Bit 7 of ggStartPort is the Game Gear's Start. */
    public static int joypad1 = 0xFF, joypad2 = 0xFF, ggStartPort = 0xFF;

    /**
     * Pad bits of upKey to startKey: up, down, left and right in bits 0-3, the diagonals as
     * two of them (upLeftKey is up and left, 5), buttons 1 and 2 in bits 4 and 5, Start in bit 7.
     * menuKey opens the menu instead.
     */
    private static final int[] PAD = {1, 2, 4, 8, 5, 9, 6, 10, 16, 32, 0, 128};
    private static final String[] ITEMS = {"Resume", "Save state", "Load state", "Keys", "Exit"};
    private static final String[] CONTROLS = {"Up", "Down", "Left", "Right", "Button 1", "Button 2", "Start", "Menu"};
    private static int[] scaled;

    private Ppu ppu;
    private Bus bus;
    private IoRegisters io;
    private Cpu cpu;
    private Thread thread;
    /** The screen mode that the game is shown in, for the menu to go back to. */
    private int gameMode;
    private int item;
    /** The control whose key the Keys item asks for next, or -1. */
    private int control = -1;
    private String message;
    private Sprite title, marker;

    public Emulator(JavaGear midlet) {
        instance = this;
        Emulator.midlet = midlet;
        String rom = midlet.getAppProperty("ROM");
        // The mode comes only from the file name; any name not ending in .gg runs as a Master
        // System ROM.
        ggMode = rom.toLowerCase().endsWith(".gg");
        smsMode = !ggMode;
        // PAL = true gives mode 1, with 313 lines at 50 frames a second. Anything else gives mode
        // 0, with 262 lines at 60.
        Ppu.videoMode = "true".equals(midlet.getAppProperty("PAL")) ? 1 : 0;
        ppu = new Ppu(pixels);
        bus = new Bus(read(rom));
        io = new IoRegisters(ppu, bus);
        io.init();
        cpu = new Cpu(bus, io);
        ppu.reset();
        cpu.reset();
        Ppu.startColumn = ggMode ? 6 : 0;
        Ppu.endColumn = ggMode ? 26 : 32;
        // The Game Gear shows 160x144 of the 256x192 frame, from line 24 and column 48.
        screenWidth = ggMode ? 160 : 256;
        screenHeight = ggMode ? 144 : 192;
        pixelOffset = ggMode ? 24 * 256 + 48 : 0;
        screenX = (scrW - screenWidth) / 2;
        screenY = (scrH - screenHeight) / 2;
        // Scaled mode 2 is used only when the window does not fit the display.
        screenMode = gameMode = screenWidth <= scrW && screenHeight <= scrH ? 0 : 2;
        // The sheet holds the title in its top 16 lines and the 8x8 marker below.
        Sprite sheet = new Sprite(read("menu.png"));
        title = new Sprite(sheet, 0, 0, sheet.width, 16);
        marker = new Sprite(sheet, 0, 16, 8, 8);
    }

    private static byte[] read(String name) {
        try {
            InputStream in = openResource(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure, a missing resource included, ends construction with this exception.
            throw new RuntimeException("Cannot read " + name);
        }
    }

    public synchronized void start() {
        running = true;
        // start and the thread's exit both hold the lock. Either the old thread sees running set
        // and carries on, or it has already cleared thread and a new one starts.
        if (thread == null)
            (thread = new Thread(this)).start();
    }

    /** Stops the emulation and waits for its thread to end. */
    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
        }
        // The join waits outside the lock, because the thread needs the lock to see running and
        // end.
        if (t != null)
            try {
                t.join();
            } catch (InterruptedException e) {
            }
    }

    public void dispose() {
        // Call this only after stop, as the frame loop uses these fields.
        ppu = null;
        bus = null;
        io = null;
        cpu = null;
    }

    public void run() {
        long base = System.currentTimeMillis();
        for (int frames = 1; ; frames++) {
            // The thread ends itself when running is cleared, so a paused game needs no join.
            synchronized (this) {
                if (!running) {
                    thread = null;
                    return;
                }
            }
            int lines = Ppu.videoMode == 0 ? 262 : 313;
            for (int line = 0; line < lines; line++) {
                ppu.scanline = line;
                // Each line gets 228 T-states, so an NTSC frame is 262 × 228 = 59,736.
                cpu.run(228);
                ppu.clockIrqCounter(line);
                // Only the 192 visible lines are drawn. The rest still run the CPU and the line
                // counter.
                if (line < 192)
                    ppu.renderLine(line);
            }
            refresh();
            // Frame n is due n / 60 s after the start (n / 50 in PAL). One that is late by more
            // than a few frames starts the count again rather than rushing to catch up.
            long wait = base + frames * 1000L / (lines == 262 ? 60 : 50) - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            } else if (wait < -100) {
                base = System.currentTimeMillis();
                // frames becomes 1 at the loop's ++, so the next frame is due one period after the
                // new base.
                frames = 0;
            }
        }
    }

    /** Draws the window scaled down to the display's width, its aspect kept, with its top at y. */
    public static void drawScreen(Painter g, int y) {
        // h keeps the aspect: a 160x144 window on a 240-wide display is 216 high.
        int w = scrW, h = screenHeight * w / screenWidth;
        if (scaled == null || scaled.length != w * h)
            scaled = new int[w * h];
        for (int j = 0, o = 0; j < h; j++) {
            // Nearest neighbour: each target row and column picks its source by integer division.
            int src = pixelOffset + j * screenHeight / h * scanLength;
            for (int i = 0; i < w; i++)
                scaled[o++] = pixels[src + i * screenWidth / w];
        }
        g.graphics.drawRGB(scaled, 0, w, 0, y, w, h, false);
    }

    public static int translateKey(int key) {
        // This list must match PAD index for index. A key bound to two controls presses both.
        int[] keys = {upKey, downKey, leftKey, rightKey, upLeftKey, upRightKey, downLeftKey, downRightKey, button1Key, button2Key, menuKey, startKey};
        int bits = 0;
        for (int i = 0; i < keys.length; i++)
            if (keys[i] == key)
                bits |= PAD[i];
        return bits;
    }

    /** Presses the pad bits; in the menu, or for menuKey, lastKey goes to the menu instead. */
    public static void keyDown(int bits) {
        if (screenMode == 1) {
            // In the menu the raw key goes to the menu and the pad is left as it is.
            instance.menuKeyPressed(lastKey);
        } else if (lastKey == menuKey) {
            // Clearing running makes the frame thread end after its current frame.
            running = false;
            instance.item = 0;
            instance.message = null;
            screenMode = 1;
            instance.repaint();
        } else {
            // Bits 0-5 go to the pad, and Start (bit 7) goes to ggStartPort.
            joypad1 &= ~(bits & 0x3F);
            if ((bits & 0x80) != 0)
                ggStartPort &= 0x7F;
        }
    }

    public static void keyUp(int bits) {
        // Releases work in every mode, so a button held when the menu opened is still let go.
        joypad1 |= bits & 0x3F;
        if ((bits & 0x80) != 0)
            ggStartPort |= 0x80;
    }

    /** The keys of CONTROLS, in its order. */
    private static int[] controlKeys() {
        return new int[] {upKey, downKey, leftKey, rightKey, button1Key, button2Key, startKey, menuKey};
    }

    private static void setControlKey(int i, int key) {
        switch (i) {
            case 0: upKey = key; break;
            case 1: downKey = key; break;
            case 2: leftKey = key; break;
            case 3: rightKey = key; break;
            case 4: button1Key = key; break;
            case 5: button2Key = key; break;
            case 6: startKey = key; break;
            default: menuKey = key;
        }
    }

    private void menuKeyPressed(int key) {
        if (control >= 0) {
            setControlKey(control, key);
            // Keys binds the eight controls in CONTROLS order, one per key press.
            if (++control == CONTROLS.length)
                control = -1;
        } else if (key == menuKey) {
            resume();
        } else if (key == menuUpKey || key == menuDownKey) {
            // Adding ITEMS.length - 1 steps up with wraparound, so from 0 the marker goes to Exit.
            item = (item + (key == menuUpKey ? ITEMS.length - 1 : 1)) % ITEMS.length;
        } else if (key == menuSelectKey) {
            message = null;
            switch (item) {
                case 0: resume(); break;
                case 1: save(); break;
                case 2: load(); break;
                case 3: control = 0; break;
                // It returns here so that nothing is repainted after shutdown.
                default: shutdown(); return;
            }
        }
        repaint();
    }

    private void resume() {
        screenMode = gameMode;
        start();
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // load reads these back in this order. Each int array has its length ahead of it; RAM
            // and VRAM do not.
            writeInts(out, cpu.saveState());
            out.write(bus.ram);
            writeInts(out, bus.page);
            // Ppu.saveState leaves VRAM out, so it follows on its own.
            writeInts(out, ppu.saveState());
            out.write(ppu.vram);
            writeInts(out, io.ioState);
            saveRecord("state", bytes.toByteArray());
            message = "State saved";
        } catch (Exception e) {
            message = e.toString();
        }
    }

    private void load() {
        try {
            byte[] state = loadRecord("state");
            if (state == null) {
                message = "No state saved";
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            cpu.loadState(readInts(in));
            in.readFully(bus.ram);
            // Only the three slot pages are copied, into the array that Bus reads.
            System.arraycopy(readInts(in), 0, bus.page, 0, 3);
            int[] video = readInts(in);
            // VRAM goes back first: loadState decodes the patterns again from it.
            in.readFully(ppu.vram);
            ppu.loadState(video);
            io.ioState = readInts(in);
            // A loaded state resumes the game at once.
            resume();
        } catch (Exception e) {
            message = e.toString();
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
        return values;
    }

    /** The menu: its items, or while Keys runs the controls with their keys' names. */
    public void draw(Painter p) {
        Graphics g = p.graphics;
        g.setColor(0);
        g.fillRect(0, 0, scrW, scrH);
        title.draw(p, (scrW - title.width) / 2, 4);
        g.setColor(0xFFFFFF);
        // at is the row the marker points to: the item, or the control being asked for.
        int h = g.getFont().getHeight(), y = title.height + 8, at = item;
        if (control >= 0) {
            int[] keys = controlKeys();
            for (int i = 0; i < keys.length; i++)
                g.drawString(CONTROLS[i] + ": " + keyLabel(keys[i]), 12, y + i * h, Graphics.TOP | Graphics.LEFT);
            at = control;
        } else {
            for (int i = 0; i < ITEMS.length; i++)
                g.drawString(ITEMS[i], 12, y + i * h, Graphics.TOP | Graphics.LEFT);
            if (message != null)
                g.drawString(message, 12, y + ITEMS.length * h + 4, Graphics.TOP | Graphics.LEFT);
        }
        // The marker is centred on its row.
        marker.draw(p, 2, y + at * h + (h - marker.height) / 2);
    }
}
