import org.microemu.app.Headless;

/** Starts JavaGear in MicroEmulator without a display, the way the host runs it, and plays it. */
class Host {
    static final int RED = 0xFF0000, BLUE = 0x0000FF, YELLOW = 0xFFFF00, GREEN = 0x00FF00;

    /** Starts the MIDlet on the attributes of a .jad in the test resources. */
    static void start(String jad) throws Exception {
        // The system class loader makes the MIDlet share the statics, such as Emulator.instance,
        // that the tests read.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/test-classes/" + jad, "JavaGear"});
        while (Emulator.instance == null || !Emulator.running)
            Thread.sleep(10);
        // Lets frames be drawn before a test reads pixels.
        Thread.sleep(300);
    }

    static int pixel(int x, int y) {
        // The frame is 256 wide; the mask drops the alpha byte.
        return Emulator.pixels[y * 256 + x] & 0xFFFFFF;
    }

    /** Presses a key as the phone does, holds it and lets a few frames pass after. */
    static void key(int code, int ms) throws InterruptedException {
        Emulator.instance.keyPressed(code);
        Thread.sleep(ms);
        Emulator.instance.keyReleased(code);
        Thread.sleep(100);
    }

    /** The sprite's top left corner, where the first yellow pixel is. */
    static int[] sprite() {
        for (int i = 0; i < 256 * 192; i++)
            if ((Emulator.pixels[i] & 0xFFFFFF) == YELLOW)
                return new int[] {i & 255, i >> 8};
        // No sprite drawn gives null, and callers that index it then throw.
        return null;
    }
}
