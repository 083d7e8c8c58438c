/*
 * Abstract string holder; toString hands back the current value unchanged, with no formatting.
 */
package ch.welrorel.javie.core.exprelems;

public abstract class StringProperty {
    public abstract String getValue();
    public abstract String valueAtTime(double time);

    @Override
    public String toString() {
        return getValue();
    }
}
