/*
 * Shell until the [atlas] issue lands: follows the player in RetroArch.
 */
package local.thor.mmochecklist;

import java.util.Map;

final class Follow implements Runnable {
    interface Listener {
        void at(String rom, int x, int y);
        void state(int what);
        void flags(byte[] raw);
        void extra(byte[][] blocks);
    }

    volatile boolean visible = true, wantFlags;
    volatile int[] extra;

    Follow(Map<String, int[]> maps, org.json.JSONObject at, int flagsAt, Listener listener) {}

    @Override
    public void run() {}

    void stop() {}
}
