package ch.welrorel.javie.app;

import ch.welrorel.javie.core.JavieRuntimeException;

import java.lang.reflect.Method;

public class PropertyUtil {

	/**
	 * The value of the property name of object, read through its getter (getName or isName).
	 */
	public static Object getProperty(Object object, String name) {
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method getter = object.getClass().getMethod(prefix + cap);
				return getter.invoke(object);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			} catch (Exception e) {
				throw new JavieRuntimeException(e);
			}
		}
		throw new JavieRuntimeException("no such property: " + object.getClass().getName() + "." + name);
	}

	private PropertyUtil() {}
}
