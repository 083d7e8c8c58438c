/*
 * Abstract boolean holder whose subclasses supply both the current value and the value at a given
 * time.
 */
package ch.welrorel.javie.core.exprelems;

public abstract class BooleanProperty {
    public abstract boolean getValue();
    public abstract boolean valueAtTime(double time);

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
