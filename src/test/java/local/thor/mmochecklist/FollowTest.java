package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The guide's Atlas following the game in the RetroArch stand-in, the item finder and a rogue run. */
public class FollowTest extends AppCase {
    RetroArch retroArch;
    File memory;

    @After
    public void stopRetroArch() {
        if (retroArch != null) retroArch.stop();
    }

    void memory(String... lines) throws Exception {
        Files.write(memory.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** The guide's block behind its pointer: x, y (16-bit), then the map's two key bytes. */
    static String at(int x, int y, int group, int number) {
        // For example at(5, 7, 3, 0) gives "02025000: 05 00 07 00 03 00".
        return String.format("02025000: %02x 00 %02x 00 %02x %02x", x, y, group, number);
    }

    /** The collected-item flags at flagsAt (16) in the block. */
    static String flags(int first) {
        // For example flags(0x02) gives "02025010: 02" followed by FLAG_BYTES − 1 zero bytes.
        StringBuilder s = new StringBuilder(String.format("02025010: %02x", first));
        for (int i = 1; i < Follow.FLAG_BYTES; i++) s.append(" 00");
        return s.toString();
    }

    static final String GAME = "game mGBA,Azure Quest,crc32=1a2b3c4d", POINTER = "03005008: 00 50 02 02";

    AtlasScreen atlas() throws Exception {
        memory = File.createTempFile("memory", ".txt");
        launchGuide();
        tap("Atlas");
        waitFor(() -> main.atlasScreen.ready);
        return main.atlasScreen;
    }

    @Test
    public void followWalksThroughItsStatesAndMovesWithTheMemory() throws Exception {
        AtlasScreen atlas = atlas();
        tap("Follow");
        waitFor(() -> atlas.followNote.getText().toString().startsWith("RetroArch isn't answering"));
        memory();
        retroArch = new RetroArch(memory, Follow.PORT);
        waitFor(() -> atlas.followNote.getText().toString().startsWith("RetroArch is open: start your game"));
        memory(GAME);
        waitFor(() -> atlas.followNote.getText().toString().startsWith("Finding you in the game"));
        memory(GAME, POINTER, at(5, 7, 3, 0));
        waitFor(() -> atlas.youOn != null);
        assertEquals("Azure Town", atlas.selected.name);
        // The asserted pixels move 16 per tile: x 5→6 gives 88→104, y 7→9 gives 120→152.
        assertEquals(88, atlas.youX);
        assertEquals(120, atlas.youY);
        memory(GAME, POINTER, at(6, 9, 3, 0));
        waitFor(() -> atlas.youX == 104);
        assertEquals(152, atlas.youY);
        // Moving x to 60 on the same map makes the screen drop the player's position and ask for a
        // few steps.
        memory(GAME, POINTER, at(60, 9, 3, 0));
        waitFor(() -> atlas.followNote.getText().toString().startsWith("Walk a few steps"));
        assertNull(atlas.youOn);
        // The second tap turns following off: the reader is stopped and the preference stored as
        // false.
        tap("Follow");
        assertNull(atlas.reader);
        assertEquals(false, prefs().getBoolean("follow", true));
    }

    @Test
    public void theItemFinderNamesTheNearestHiddenItemLeft() throws Exception {
        AtlasScreen atlas = atlas();
        // With the flag byte 0x02 the finder names an item 20 steps away; clearing every flag
        // makes it name the Oran Berry as here.
        memory(GAME, POINTER, at(5, 7, 3, 0), flags(0x02));
        retroArch = new RetroArch(memory, Follow.PORT);
        tap("Item finder");
        waitFor(() -> atlas.followNote.getText().toString().startsWith("Hidden item:"));
        assertEquals("Hidden item: 20 steps south-east.", atlas.followNote.getText().toString());
        memory(GAME, POINTER, at(5, 7, 3, 0), flags(0));
        waitFor(() -> atlas.followNote.getText().toString().startsWith("Oran Berry here"));
    }

    @Test
    public void aRogueRunShowsItsWildAndTheRoomsAhead() throws Exception {
        AtlasScreen atlas = atlas();
        memory(GAME, POINTER, at(3, 3, 3, 1),
                // this run: two grass slots (Pikachu, Bidoof), one water slot, then the room (0)
                "02030000: 19 00 8f 01 00 00 00",
                // rooms: x, idx, param, type; then their count
                "02031000: 02 00 00 00 01 00  01 01 00 00 01 00  00 00 00 00 03 00  03");
        retroArch = new RetroArch(memory, Follow.PORT);
        tap("Follow");
        waitFor(() -> all(main).contains("THIS RUN"));
        String panel = all(main);
        assertTrue(panel.contains("Grass · on this route this run"));
        assertTrue(panel.contains("Bidoof"));
        assertTrue(panel.contains("AHEAD ON THE PATH"));
        assertTrue(panel.contains("Step 2 · Raichu"));
        assertTrue(panel.contains("Next · No wild Pokémon yet"));
    }

    @Test
    public void huntWithoutAMapTabOpensAreasOnTheAtlas() throws Exception {
        // A wider display is added before launch so the Hunt layout can open.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        launchGuide();
        TopActivity top = openFromSheet("Hunt");
        waitFor(() -> top.atlas.ready);
        assertTrue(all(top).contains("PICK A MAP ON THE ATLAS"));
        tap(top, "Route 2 · Part 1");
        assertTrue(all(top).contains("ROUTE 2"));
        tap(top, "Pikachu");
        assertTrue(all(top).contains("Tap a row for that area's map."));
        tap(top, "Overview");
        assertNull(top.atlas.selected);
        // The arrow follows a non-breaking space, so the tapped text must match it exactly.
        tap(top, "Route 2\u00a0›");
        assertEquals("Route 2", top.atlas.selected.name);
    }
}
