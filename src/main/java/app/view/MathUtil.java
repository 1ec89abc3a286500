package app.view;

import z.playw.hyperblocks.GameMIDlet;

/** Integer helpers for angles in degrees. */
public final class MathUtil {

	/**
	 * The angle of the vector (x, y) in whole degrees, -180 to 180, the inverse of GameMIDlet.sin
	 * and GameMIDlet.cos: cos(a) * y and sin(a) * x agree best at the returned angle.
	 */
	public static int atan2(int y, int x) {
		if (x == 0 && y == 0) {
			return 0;
		}
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		int best = 0;
		long bestError = Long.MAX_VALUE;
		for (int a = 0; a <= 90; a++) {
			long error = Math.abs((long) GameMIDlet.sin(a) * ax - (long) GameMIDlet.cos(a) * ay);
			if (error < bestError) {
				bestError = error;
				best = a;
			}
		}
		if (x < 0) {
			best = 180 - best;
		}
		return y < 0 ? -best : best;
	}
}
