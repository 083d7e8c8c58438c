package ch.welrorel.javie.app.widgets;

import ch.welrorel.javie.api.Time;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * The frame rates of a frame rate combo and their frame durations. An item is the rate in frames
 * per second with up to three decimals; the NTSC rates (n * 1000 / 1001, e.g. "29.97") stand for
 * the exact durations 1001 / (n * 1000) s, so "29.97" gives FrameDuration.FPS_29_97.
 */
public final class FrameRateComboUtil {

	private static final String[] ITEMS = {
		"23.976", "24", "25", "29.97", "30", "50", "59.94", "60"
	};

	private FrameRateComboUtil() {}

	public static String[] getComboItems() {
		return ITEMS.clone();
	}

	public static String toComboItem(Time frameDuration) {
		return toComboItem((double) frameDuration.timeScale / frameDuration.timeValue);
	}

	private static String toComboItem(double fps) {
		return BigDecimal.valueOf(fps).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * The frame duration of a rate as the combo shows or the user types it; the caller has checked
	 * that it parses as a number of at least 1. A rate that reads as the item of an NTSC rate gives
	 * that rate's exact duration, any other the duration of the rate rounded to three decimals.
	 */
	public static Time toFrameDuration(String fps) {
		double rate = Double.parseDouble(fps);
		Time ntsc = new Time(1001, (int) Math.round(rate * 1.001) * 1000);
		if (toComboItem(ntsc).equals(toComboItem(rate))) {
			return ntsc;
		}
		long scale = Math.round(rate * 1000);
		long gcd = BigInteger.valueOf(scale).gcd(BigInteger.valueOf(1000)).longValue();
		return new Time(1000 / gcd, (int) (scale / gcd));
	}

}
