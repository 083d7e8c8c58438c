package ch.welrorel.javie.effects.keying;

/**
 * Smoothing of a key's matte: none, over the 8 neighbouring texels, or over the 24 of a 5 x 5
 * block.
 */
public enum Smoothing { NONE, LOW, HIGH }
