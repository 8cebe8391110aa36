/*
 * Computes the chance that a ball catches a wild creature, using one of six integer formula
 * families chosen by engine. engine maps a game id to a family, balls filters ball indexes by that
 * engine's table, the available set and the creature's types, and chance clamps and rounds what
 * probability returns. BALLS and WHEN are indexed by ball, while BONUS and NOTE are indexed by
 * engine, so an added ball or engine needs an entry at the same position in each table.
 */
package local.thor.mmochecklist;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Catch probabilities per engine and ball, following the capture code of each game family. */
public final class Catch {
	/**
	 * Engine ids start at 1 so they index BONUS and NOTE directly; slot 0 of each is filler.
	 */
	public static final int GEN1 = 1, YELLOW_LEGACY = 2, GEN2 = 3, POLISHED = 4, GEN3 = 5, EXPANSION = 6;
	/** indexes into BALLS */
	public static final int POKE = 0, GREAT = 1, ULTRA = 2, QUICK = 3, DUSK = 4, NET = 5, REPEAT = 6;
	static final String[] BALLS = {"Poké Ball", "Great Ball", "Ultra Ball", "Quick Ball", "Dusk Ball", "Net Ball", "Repeat Ball"};
	/** condition under which each ball's bonus applies, empty where there is none */
	static final String[] WHEN = {"", "", "", "first turn", "night or cave", "", "caught before"};

	/** Maps a game id to the catch engine its code follows; unlisted games use GEN3. */
	public static int engine(String game) {
		switch (game) {
			case "yellow-rediscovered":
				return GEN1;
			case "yellow-legacy":
				return YELLOW_LEGACY;
			case "crystal-legacy":
			case "mystic-crystal":
			case "silver-mirror":
				return GEN2;
			case "polished-crystal":
			case "crystal-inheritance":
			case "lavender":
				return POLISHED;
			case "brisk-emerald":
			case "ceruleum":
			case "crestfall":
			case "emerald-adventure":
			case "rowe":
				return EXPANSION;
			default:
				return GEN3;
		}
	}

	/** balls usable here: the three basic ones always, others only where the engine has them and
	 * they are available, Net Ball only against Water or Bug types */
	static List<Integer> balls(int gen, Dex.Mon mon, Set<String> at) {
		List<Integer> r = new ArrayList<>();
		for (int b = 0; b < BALLS.length; b++) {
			// Indexes 0 to 2 always pass. GEN1 and YELLOW_LEGACY have null rows, and GEN2 has null
			// entries from 3 up, so those engines only ever offer the three basic balls.
			boolean ok = b <= 2 || (BONUS[gen] != null && BONUS[gen][b] != null && at.contains(BALLS[b]));
			// The type test is ANDed in, so it can only narrow a ball that already passed the
			// availability check.
			if (b == NET) ok &= "Water".equals(mon.type1) || "Water".equals(mon.type2)
					|| "Bug".equals(mon.type1) || "Bug".equals(mon.type2);
			if (ok) r.add(b);
		}
		return r;
	}

	static String label(int b) {
		// For example, DUSK gives "Dusk Ball, night or cave", while POKE gives only "Poké Ball".
		return BALLS[b] + (WHEN[b].isEmpty() ? "" : ", " + WHEN[b]);
	}

	/** floor of the square root */
	static long isqrt(long n) {
		// The double square root can be off by one for large values, so the two loops correct in
		// either direction until x*x <= n < (x+1)*(x+1); for n = 24, sqrt gives 4.89, so x = 4 and
		// neither loop moves it.
		long x = (long) Math.sqrt(n);
		while (x * x > n) x--;
		while ((x + 1) * (x + 1) <= n) x++;
		return x;
	}

	/** ball multipliers as numerator and denominator, per engine and ball; null where the engine
	 * has no table or lacks the ball */
	static final int[][][] BONUS = {null, null, null, {{1, 1}, {3, 2}, {2, 1}, null, null, null, null},
			{{1, 1}, {3, 2}, {2, 1}, {5, 1}, {3, 1}, {7, 2}, {7, 2}}, {{10, 10}, {15, 10}, {20, 10}, null, null, {30, 10}, {30, 10}},
			{{100, 100}, {150, 100}, {200, 100}, {500, 100}, {300, 100}, {350, 100}, {350, 100}}};

	/** per engine, whose code the numbers follow */
	static final String[] NOTE = {"", "Red, Blue and Yellow's code does.", "Yellow Legacy's code does, where every ball weighs HP alike.",
			"Gold, Silver and Crystal's code does.", "Polished Crystal's code does, leaving out critical captures.",
			"FireRed and Emerald's code does.", "pokeemerald-expansion's code does, leaving out critical captures and its bonus below level 14."};

	/**
	 * Returns a value from 0 to 1; hpMax must be at least 1 because several branches divide by it,
	 * and chance guarantees that.
	 */
	static double probability(int gen, int b, int rate, int hpMax, int hp, boolean badStatus) {
		switch (gen) {
			case GEN1: case YELLOW_LEGACY: {
				int max = b == POKE ? 255 : b == GREAT ? 200 : 150, status = badStatus ? 25 : 0;
				// HP factor: Yellow Legacy divides by 4 for every ball, otherwise Great Ball by 8 and the rest by 12
				int hpFactor = hpMax * 255 / (gen == YELLOW_LEGACY ? 4 : b == GREAT ? 8 : 12) / Math.max(hp / 4, 1);
				// Counts the random values at or below the rate once the status share is taken out
				// of the range, never below zero.
				int x = Math.max(0, Math.min(rate, max - status) + 1);
				// past 255 the HP check always passes
				double successes = hpFactor > 255 ? x : (hpFactor + 1) / 256.0 * x;
				// Example: Poké Ball, rate 255, hpMax 20, hp 1, no status gives hpFactor
				// 20*255/12/1 = 425, x = 256 and 256/256 = 1.
				return (successes + status) / (max + 1);
			}
			case GEN2: {
				// Uses GEN2's BONUS row and caps the result at a byte; an Ultra Ball at rate 200
				// gives 400, capped to 255.
				int factor = Math.min(255, BONUS[GEN2][b][0] * rate / BONUS[GEN2][b][1]);
				// both HP terms are quartered once three times the max HP exceeds a byte
				int m3 = hpMax * 3, dm = hp * 2;
				// Example: hpMax 100, hp 1 gives m3 300, which becomes 75, while dm 2 becomes 0
				// and is raised to 1.
				if (m3 > 255) { m3 /= 4; dm = Math.max(dm / 4, 1); }
				int md = Math.max(1, factor * (m3 - dm) / m3);
				int chance = Math.min(255, md + (badStatus ? 10 : 0));
				return (chance + 1) / 256.0;
			}
			case POLISHED: {
				// Integer steps truncate in this order: the ball multiplier is applied before the
				// rate.
				long A = (hpMax * 3L - hp * 2L) * BONUS[POLISHED][b][0] / BONUS[POLISHED][b][1] * rate;
				// the status bonus only applies while the value still fits in 24 bits
				if (badStatus && A <= 16777215L) A = A * 5L / 2L;
				// The key is kept within 1 to 255, and an overflowing A counts as 255, which is a
				// certain catch.
				long key = A > 16777215L ? 255L : Math.max(1L, Math.min(255L, A / 3L / hpMax));
				if (key >= 255L) return 1;
				// shake check: the 0.1875 power is truncated to a byte, four shakes must pass
				return Math.pow((int) (Math.pow(key / 255.0, 0.1875) * 256.0) / 256.0, 4);
			}
			default: {
				int[] B = BONUS[gen][b];
				long bonus;
				if (gen == GEN3) {
					// GEN3 applies the ball multiplier to the rate before the HP term; the other
					// branch applies it last, on a scale of 100.
					long factor = B[0] * rate / B[1];
					int m3 = hpMax * 3;
					bonus = factor * (m3 - hp * 2) / m3;
					if (badStatus) bonus *= 2L;
				} else {
					bonus = (hpMax * 3L - hp * 2) * rate / (hpMax * 3) * B[0] / B[1];
					if (badStatus) bonus = bonus * 25L / 10L;
				}
				// Bonus is 1 to 254 past these checks, so the divisors in the shake formula are
				// never zero.
				if (bonus <= 0) return 0;
				if (bonus > 254) return 1;
				// shake check from the double integer square root, four shakes must pass
				return Math.pow(Math.min(1, 1048560L / isqrt(isqrt(16711680L / bonus)) / 65536.0), 4);
			}
		}
	}

	/** catch chance in percent with one decimal, at full HP when fullHp is set, otherwise at 1 HP */
	public static double chance(int gen, int b, int rate, int hpMax, boolean fullHp, boolean badStatus) {
		// Full HP when fullHp is set, otherwise 1 HP.
		int max = Math.max(1, hpMax), hp = fullHp ? max : 1;
		// Example: 0.5862 becomes 586.2, rounds to 586 and is returned as 58.6.
		return Math.round(Math.min(1, probability(gen, b, rate, max, hp, badStatus)) * 1000) / 10.0;
	}
}
