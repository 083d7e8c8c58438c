/*
 * An abstract string-valued property, read now or at a time.
 */
package ch.welrorel.javie.core.expression;

public abstract class StringProperty {

	public abstract String getValue();
	
	public abstract String valueAtTime(double t);
	
	public String toString() {
		return getValue();
	}

}
