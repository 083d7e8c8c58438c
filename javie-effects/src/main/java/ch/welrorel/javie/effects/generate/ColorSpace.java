package ch.welrorel.javie.effects.generate;

/**
 * How a gradient runs between its two colours: through RGB, or through HSL with the hue going
 * up (HSL) or down (HSL_REVERSE_HUE) from the first colour's hue to the second's.
 */
public enum ColorSpace { RGB, HSL, HSL_REVERSE_HUE }
