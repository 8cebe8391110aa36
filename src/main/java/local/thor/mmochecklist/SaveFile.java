/*
 * Turns the raw bytes of a save into an ascending list of caught species numbers, or null whenever
 * the bytes don't add up. caught picks the layout by file size. Large saves go through saveBlock2,
 * which finds the newer of two banks by its footer counter and copies out that bank's section with
 * id 0. Smaller saves are read in place at fixed offsets. Both paths end in pokedex, which walks
 * two equal-length bit tables side by side and rejects any inconsistency. u32 reads the
 * little-endian footer words, and the input array is never written.
 */
package local.thor.mmochecklist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reading the Pokédex out of a game's save file.
 *
 * This file only reads, into memory, and only adds ticks. Files go in
 * through the system file picker.
 *
 * On a large save the Pokédex flags live in a block that moves around, so
 * ThorDex looks at both save banks, keeps the one with the highest save
 * counter, and only then reads the flags.
 */
public final class SaveFile {

    /**
     * Which species are caught in this save, by national Pokédex number,
     * or null when nothing here can be trusted: too small, no valid block,
     * a game with more than 416 Pokémon on a large save, nothing caught,
     * everything caught, or flags that can't be right for this table.
     * null always means leave the list alone.
     */
    public static int[] caught(byte[] save, int species) {
        // 14 * 8192 = 114688 bytes or more selects the banked layout; anything smaller falls
        // through to the fixed offsets below.
        if (save.length >= 14 * 8192) {
            byte[] block = saveBlock2(save);
            if (block == null) return null;                // found no valid block: read nothing, say nothing
            if (species > 416) return null;
            // 52 bytes hold 52 * 8 = 416 flags, which is where the cap just above comes from; the
            // second table starts at 40 + 52 = 92 in the copied block.
            return pokedex(block, 40, 52, species);
        }
        // 16 * 2048 = 32768 bytes is the smallest save either fixed layout is read from.
        if (save.length < 16 * 2048) return null;          // not big enough to be this kind of save
        // 19 bytes give 152 flags, enough for species 1 to 151.
        if (species <= 151) return pokedex(save, 9635, 19, species);
        // Two places the flags may sit: try the first, then the second.
        int[] dex = pokedex(save, 10791, 32, species);
        // The first offset returns null when its flags are empty or inconsistent, and that null is
        // what sends the read to the second offset; if both fail the result stays null.
        if (dex == null) dex = pokedex(save, 10828, 32, species);
        return dex;
    }

    /** The first 3968 bytes of the section with id 0 in the save bank with
     *  the highest save counter, or null. Sections are 4096 bytes, 14 to a
     *  bank, each with a footer that holds its id, a signature and the
     *  bank's counter. */
    static byte[] saveBlock2(byte[] f) {
        // newest stays -1 until a signed section is seen, and counter starts at -1 so that any
        // counter u32 can return (0 and up) beats it.
        int newest = -1;
        long counter = -1;
        for (int b = 0; b < 2; b++)
            for (int s = 0; s < 14; s++) {
                int at = (b * 14 + s) * 4096;
                // Sections that would run past the end of a short file are skipped rather than
                // read out of bounds.
                if (at + 4096 > f.length) continue;
                long magic = u32(f, at + 4088);
                if (magic == 0x08012025L) {
                    long c = u32(f, at + 4092);
                    // The strict comparison keeps bank 0 when both banks carry the same counter.
                    if (c > counter) { counter = c; newest = b; }
                }
            }
        // With newest still -1 this loop never runs and the method returns null.
        for (int s = 0; newest >= 0 && s < 14; s++) {
            int at = (newest * 14 + s) * 4096;
            // Bytes 4084 and 4085 of the footer are the section id, so both zero means id 0; the
            // signature is checked again because the winning bank can hold unsigned sections.
            if (u32(f, at + 4088) == 0x08012025L
                    && f[at + 4084] == 0 && f[at + 4085] == 0)
                // the section whose id is 0
                return Arrays.copyOfRange(f, at, at + 3968);
        }
        return null;
    }

    static int[] pokedex(byte[] f, int seen, int bytes, int species) {
        // Both tables must fit, e.g. 9635 + 2 * 19 = 9673 bytes at least.
        if (seen + 2 * bytes > f.length) return null;      // save too short for the table it claims to have
        List<Integer> caught = new ArrayList<>();
        // Flags run low bit first: flag 10 is bit 2 of the table's byte 1, and it stands for
        // species 11.
        for (int bit = 0; bit < 8 * bytes; bit++) {
            boolean sawIt  = (f[seen +         bit / 8] >> (bit % 8) & 1) != 0;
            boolean gotIt = (f[seen + bytes + bit / 8] >> (bit % 8) & 1) != 0;
            // A flag in the first table without the same flag in the
            // second, or a flag in the second past the last real species,
            // means we read the wrong table. Wrong, never confident.
            if ((sawIt && !gotIt) || (gotIt && bit >= species)) return null;
            // Only the first table decides what is reported; the second only serves the
            // consistency check above.
            if (sawIt) caught.add(bit + 1);                // bit 0 is species 1
        }
        // No flags at all, or every one of the 8 * bytes flags set, is treated as no data rather
        // than as a real result.
        if (caught.isEmpty() || caught.size() == 8 * bytes) return null;
        int[] r = new int[caught.size()];
        for (int i = 0; i < r.length; i++) r[i] = caught.get(i);
        return r;
    }

    /**
     * Masking each byte with 0xffL stops sign extension, so the result is always between 0 and
     * 2^32 - 1.
     */
    static long u32(byte[] f, int at) {
        return (f[at] & 0xffL) | (f[at + 1] & 0xffL) << 8 | (f[at + 2] & 0xffL) << 16 | (f[at + 3] & 0xffL) << 24;
    }

    private SaveFile() {}
}
