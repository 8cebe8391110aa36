/*
 * Follows the player in RetroArch through its network command interface (UDP on 127.0.0.1:55355):
 * GET_STATUS tells whether a game runs, READ_CORE_MEMORY reads the bytes game.followAt points at
 * (the ROM map key and the tile position), the collected-item flags at flagsAt in the same block
 * while wanted, and the extra blocks of a rogue run while set. Each finding goes to the listener on
 * the main thread, and only when it changed. States: 1 RetroArch isn't answering, 2 no game runs,
 * 3 no position reads yet, 4 the position is off every known map, 5 placed.
 */
package local.thor.mmochecklist;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** Reads the player's map and tile from RetroArch's memory, on its own thread. */
final class Follow implements Runnable {
    interface Listener {
        void at(String rom, int x, int y);
        void state(int what);
        void flags(byte[] raw);
        void extra(byte[][] blocks);
    }

    static final int PORT = 55355;
    /** How many bytes of collected-item flags are read: 1024 flags. */
    static final int FLAG_BYTES = 128;
    /** Time between reads, and how long one answer is waited for. */
    static final int EVERY_MS = 250, WAIT_MS = 400;

    /** Paused while false. */
    volatile boolean visible = true;
    volatile boolean wantFlags;
    /** Address, length pairs read while set. */
    volatile int[] extra;
    volatile boolean running = true;

    /** Each ROM map key's size in 16-pixel tiles. */
    final Map<String, int[]> maps;
    /** {"ptr" or "base", "x", "y", "wide", "map": [offsets]}; null when the guide can't say. */
    final JSONObject at;
    final int flagsAt;
    final Listener listener;
    final Handler main = new Handler(Looper.getMainLooper());
    DatagramSocket socket;

    // What was last told, so only changes are.
    int lastState;
    String lastAt;
    byte[] lastFlags;
    byte[][] lastExtra;

    Follow(Map<String, int[]> maps, JSONObject at, int flagsAt, Listener listener) {
        this.maps = maps;
        this.at = at;
        this.flagsAt = flagsAt;
        this.listener = listener;
    }

    void stop() {
        running = false;
        DatagramSocket s = socket;
        if (s != null) s.close();
    }

    @Override
    public void run() {
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setSoTimeout(WAIT_MS);
            while (running) {
                if (visible) read();
                Thread.sleep(EVERY_MS);
            }
        } catch (Exception e) {
            // stopped, or no socket: nothing more to read
        }
    }

    /** One pass: status, position, flags and extra blocks. */
    void read() {
        String status = ask("GET_STATUS");
        if (status == null) { tell(1); return; }
        if (!status.startsWith("GET_STATUS PLAYING")) { tell(2); return; }
        int block = block();
        String rom = null;
        int x = -1, y = -1;
        if (block >= 0) {
            JSONArray key = at.optJSONArray("map");
            int width = at.optBoolean("wide") ? 2 : 1;
            byte[] bx = memory(block + at.optInt("x"), width), by = memory(block + at.optInt("y"), width);
            byte[] k0 = key == null ? null : memory(block + key.optInt(0), 1);
            byte[] k1 = key == null || key.length() < 2 ? null : memory(block + key.optInt(1), 1);
            if (bx != null && by != null && k0 != null && (key.length() < 2 || k1 != null)) {
                x = (int) number(bx);
                y = (int) number(by);
                rom = (k0[0] & 0xff) + (k1 == null ? "" : "." + (k1[0] & 0xff));
            }
        }
        if (rom == null) tell(3);
        else {
            int[] size = maps.get(rom);
            if (size == null || x >= size[0] || y >= size[1]) tell(4);
            else {
                String place = rom + " " + x + " " + y;
                if (!place.equals(lastAt)) {
                    lastAt = place;
                    String r = rom;
                    int px = x, py = y;
                    main.post(() -> listener.at(r, px, py));
                }
                tell(5);
            }
        }
        if (wantFlags && flagsAt > 0 && block >= 0) {
            byte[] flags = memory(block + flagsAt, FLAG_BYTES);
            if (flags != null && !Arrays.equals(flags, lastFlags)) {
                lastFlags = flags;
                main.post(() -> listener.flags(flags));
            }
        }
        int[] pairs = extra;
        if (pairs != null) {
            byte[][] blocks = new byte[pairs.length / 2][];
            for (int i = 0; i < blocks.length; i++) blocks[i] = memory(pairs[2 * i], pairs[2 * i + 1]);
            if (!Arrays.deepEquals(blocks, lastExtra)) {
                lastExtra = blocks;
                main.post(() -> listener.extra(blocks));
            }
        }
    }

    void tell(int state) {
        if (state != 5) lastAt = null;
        if (state == lastState) return;
        lastState = state;
        main.post(() -> listener.state(state));
    }

    /** The address of the block the position lives in: behind the pointer, or fixed; -1 if unread. */
    int block() {
        if (at == null) return -1;
        if (at.has("base")) return at.optInt("base");
        byte[] p = memory(at.optInt("ptr"), 4);
        return p == null ? -1 : (int) (number(p) & 0xffffffffL);
    }

    /** Little-endian unsigned number of the bytes. */
    static long number(byte[] b) {
        long n = 0;
        for (int i = b.length - 1; i >= 0; i--) n = n << 8 | (b[i] & 0xff);
        return n;
    }

    /** Bytes at an address, or null when RetroArch can't give them. */
    byte[] memory(int address, int count) {
        String hex = Integer.toHexString(address);
        String answer = ask("READ_CORE_MEMORY " + hex + " " + count);
        if (answer == null) return null;
        String[] parts = answer.trim().split("\\s+");
        if (parts.length != count + 2) return null;
        byte[] out = new byte[count];
        try {
            for (int i = 0; i < count; i++) out[i] = (byte) Integer.parseInt(parts[i + 2], 16);
        } catch (NumberFormatException e) {
            return null;   // "-1 <reason>": no memory there
        }
        return out;
    }

    /** Whether the answer is to this command: its word, and for a read its address. */
    static boolean sameAsk(String[] command, String[] answer) {
        if (!answer[0].equals(command[0])) return false;
        try {
            return command.length < 2 || answer.length > 1 && Long.parseLong(answer[1], 16) == Long.parseLong(command[1], 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Sends a command and waits for its answer; null when none comes. */
    String ask(String command) {
        try {
            byte[] out = command.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), PORT));
            byte[] in = new byte[65536];
            while (true) {
                DatagramPacket p = new DatagramPacket(in, in.length);
                socket.receive(p);
                String answer = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                // A late answer to an earlier command is passed over.
                if (sameAsk(command.split(" "), answer.split("\\s+"))) return answer;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
