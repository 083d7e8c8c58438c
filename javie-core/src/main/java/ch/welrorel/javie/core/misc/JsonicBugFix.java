/*
 * Rewrites JSONIC's JSON.ignore at runtime with Javassist and defines the changed class in
 * JSONHint's class loader, so patch must run before that loader loads net.arnx.jsonic.JSON; lookup
 * or compile failures become JavieRuntimeException.
 */
package ch.welrorel.javie.core.misc;

import ch.welrorel.javie.core.JavieRuntimeException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import net.arnx.jsonic.JSONHint;

public class JsonicBugFix {
	public static void patch() {
		try {
			ClassLoader cl = JSONHint.class.getClassLoader();
			ClassPool cp = new ClassPool();
			cp.appendClassPath(new LoaderClassPath(cl));
			CtClass cc = cp.get("net.arnx.jsonic.JSON");
			CtMethod m = cc.getDeclaredMethod("ignore");
			// Appended after the original body ($_ is its result, $2 and $3 its arguments): a
			// synthetic bridge method is also ignored unless $2.getMethod returns that same
			// Method, and any reflection exception leaves the result false.
			String code = ""
				+"if ($_) return true;"
				+"try {"
				+"\tif ($3 instanceof java.lang.reflect.Method) {"
				+"\t\tjava.lang.reflect.Method m = (java.lang.reflect.Method) $3;"
				+"\t\tif (m.isSynthetic() && m.isBridge()"
				+"\t\t\t\t&& $2.getMethod(m.getName(), m.getParameterTypes()) != m) return true;"
				+"\t}"
				+"} catch (java.lang.Exception e) {}"
				+"return false;";
			m.insertAfter(code);
			cc.toClass(cl, null);
		} catch (NotFoundException e) {
			throw new JavieRuntimeException(e);
		} catch (CannotCompileException e) {
			throw new JavieRuntimeException(e);
		}
	}

	private JsonicBugFix() {}
}
