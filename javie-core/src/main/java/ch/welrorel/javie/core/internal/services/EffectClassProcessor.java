/*
 * Uses Javassist to turn an effect's interior class into loadable classes: an exterior copied from
 * a template under the name Interior$Exterior, which forwards to the interior through a field
 * named _interior, and an interface holding one getter per property. The constructor prepares the
 * renamed template and an empty interface, and process() then edits them in a fixed order before
 * loading everything through the given class loader. Each @Property field of an IAnimatable type
 * gets a getter and setter on the exterior and an Object getter on the interface; enum properties
 * first get their own generated subclass of an enum template. Checked Javassist errors are
 * rethrown as JavieRuntimeException.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectDescriptor;
import ch.welrorel.javie.core.JavieRuntimeException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.SignatureAttribute;
import javassist.bytecode.SignatureAttribute.ClassType;
import javassist.bytecode.SignatureAttribute.NestedClassType;

/**
 * Class used to process an Effect class.
 */
class EffectClassProcessor {

	/**
	 * Class loader used to load generated classes.
	 */
	private final ClassLoader cl;
	/**
	 * Effect type.
	 */
	private final String type;
	
	/**
	 * Class pool.
	 */
	private final ClassPool pool;
	/**
	 * Class of effect "interior".
	 */
	private final CtClass ccInterior;
	/**
	 * Class of effect "exterior".
	 */
	private final CtClass ccExterior;
	/**
	 * Interface for expression composed of effect properties.
	 */
	private final CtClass ccExprInterface;

	/**
	 * Counter used to name animatable enum classes.
	 */
	private int countAEnum;

	/**
	 * Creates an EffectClassProcessor.
	 * 
	 * @param cl Class loader used to load generated classes.
	 * @param type Effect type. 
	 * @param ccInterior Class of effect "interior".
	 */
	EffectClassProcessor(ClassLoader cl, String type, CtClass ccInterior) {
		this.cl = cl;
		this.type = type;

		// The generated classes come from the interior's own pool, so they can resolve the
		// interior and the classes it refers to. For an interior com.x.Blur the exterior is named
		// com.x.Blur$Exterior, in the same package.
		pool = ccInterior.getClassPool();
		this.ccInterior = ccInterior;
		try {
			ccExterior = pool.getAndRename(
					"ch.welrorel.javie.core.internal.templates.EffectTemplate",
					ccInterior.getName() + "$Exterior");
			// The template's modifiers are kept except that the copy is forced to public.
			ccExterior.setModifiers(Modifier.setPublic(ccExterior
					.getModifiers()));

			// Starts with no members; makeAccessor adds one abstract getter per property.
			ccExprInterface = pool.makeInterface(ccInterior.getName()
					+ "$ExpressionElement");
		} catch (NotFoundException e) {
			throw new JavieRuntimeException(e);
		}
	}

	/**
	 * Processes values given to the constructor.
	 * 
	 * @return Descriptor of processed effect.
	 */
	@SuppressWarnings("unchecked")
	EffectDescriptor process() {
		try {
			// Every edit has to happen before the toClass calls below, because Javassist freezes a
			// CtClass once it is loaded. Properties come first so that fields are widened and
			// accessors exist before loading.
			processProperties();
			setInteriorClass();
			setType();
			implementsVideoEffect();
			implementsAudioEffect();

			// Enum helper classes were already loaded during processProperties; here the interior,
			// exterior and interface follow.
			Class<?> interiorClass = ccInterior.toClass(cl, null);
			Class<Effect> exteriorClass = (Class<Effect>) ccExterior.toClass(
					cl, null);
			Class<?> exprInterface = ccExprInterface.toClass(cl, null);

			return new EffectDescriptorImpl(type, interiorClass,
					exteriorClass, exprInterface);
		} catch (ClassNotFoundException e) {
			throw new JavieRuntimeException(e);
		} catch (NotFoundException e) {
			throw new JavieRuntimeException(e);
		} catch (CannotCompileException e) {
			throw new JavieRuntimeException(e);
		} catch (BadBytecode e) {
			throw new JavieRuntimeException(e);
		}
	}

	/**
	 * Processes the properties.
	 * 
	 * @throws ClassNotFoundException
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 * @throws BadBytecode
	 */
	private void processProperties() throws ClassNotFoundException,
			NotFoundException, CannotCompileException, BadBytecode {

		// Only fields declared by the interior itself are examined, not inherited ones.
		for (CtField cf : ccInterior.getDeclaredFields()) {
			Property anno = (Property) cf.getAnnotation(Property.class);
			if (anno != null) {
				int mod = cf.getModifiers();
				// Private fields become package-private because the generated exterior, a separate
				// class in the same package, reads and writes them by name.
				if (Modifier.isPrivate(mod)) {
					cf.setModifiers(Modifier.setPackage(mod));
				}
			} else {
				continue;
			}

			CtClass fieldType = cf.getType();
			String fieldTypeName = fieldType.getName();
			// The exact IAnimatableEnum match must be tested before the prefix test, since that
			// name also starts with IAnimatable. Annotated fields of any other type get no
			// accessors.
			if (fieldTypeName.equals("ch.welrorel.javie.api.IAnimatableEnum")) {
				processAnimatableEnumProperty(cf);
			} else if (fieldTypeName.startsWith("ch.welrorel.javie.api.IAnimatable")) {
				processAnimatableValueProperty(cf);
			}
		}
	}

	/**
	 * Processes "enumeration" animatable properties.
	 * 
	 * @param cf Property field.
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 * @throws BadBytecode
	 */
	private void processAnimatableEnumProperty(CtField cf)
			throws NotFoundException, CannotCompileException, BadBytecode {
		// Retrieving type of returned value
		SignatureAttribute fieldSig = (SignatureAttribute) cf.getFieldInfo()
				.getAttribute(SignatureAttribute.tag);
		// The enum type exists only in the generic Signature attribute; the first type argument of
		// IAnimatableEnum<E> is E.
		ClassType fieldType = (ClassType) SignatureAttribute
				.toFieldSignature(fieldSig.getSignature());
		ClassType enumType = (ClassType) fieldType.getTypeArguments()[0]
				.getType();

		String enumName = enumType.getName();
		// A nested enum such as Outer.Mode in pkg is rebuilt as the binary name pkg.Outer$Mode so
		// that pool.get and the class literal can resolve it.
		if (enumType instanceof NestedClassType) {
			enumName = ((NestedClassType) enumType).getDeclaringClass()
					.getName() + "$" + enumName;
		}

		CtClass ccAEnum = makeAnimatableEnum(enumName);

		// The property's accessor type is the generated class, so getters and setters use that
		// exact subclass.
		makeAccessor(ccAEnum.getName(), cf.getName());
	}

	/**
	 * Processes "value" animatable properties.
	 * 
	 * @param cf Property field.
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 */
	private void processAnimatableValueProperty(CtField cf)
			throws NotFoundException, CannotCompileException {
		String fieldTypeName = cf.getType().getName();
		// For example, ch.welrorel.javie.api.IAnimatableFoo becomes
		// ch.welrorel.javie.core.AnimatableFoo.
		String accessorTypeName = fieldTypeName.replaceFirst(
				"^ch\\.welrorel\\.javie\\.api\\.IAnimatable",
				"ch.welrorel.javie.core.Animatable");
		// The accessor type is the core class, not the field's interface type, so the generated
		// getter casts the field value to it.
		makeAccessor(accessorTypeName, cf.getName());
	}

	/**
	 * Generates and loads an animatable enum class for the given enum type.
	 * 
	 * @param enumName Binary name of the enum type.
	 * @return Generated class.
	 * @throws NotFoundException
	 * @throws CannotCompileException
	 */
	private CtClass makeAnimatableEnum(String enumName)
			throws NotFoundException, CannotCompileException {
		// JVM signature strings need slash-separated names, e.g. pkg/Outer$Mode.
		String enumNameSlash = enumName.replace('.', '/');

		// The counter is incremented before use, so the first enum property yields
		// Interior$AnimatableEnum1 and the next one Interior$AnimatableEnum2, giving unique names
		// per interior.
		CtClass ccAEnum = pool
				.getAndRename(
						"ch.welrorel.javie.core.internal.templates.AnimatableEnumTemplate",
						ccInterior.getName() + "$AnimatableEnum"
								+ (++countAEnum));
		ccAEnum.setModifiers(Modifier.setPublic(ccAEnum.getModifiers()));

		CtClass ccEnum = pool.get(enumName);
		CtClass ccCollection = pool.get("java.util.Collection");
		CtClass ccString = pool.get("java.lang.String");

		// CONSTRUCTEUR
		CtConstructor cnstr1 = new CtConstructor(new CtClass[] { ccEnum,
				ccCollection, ccString }, ccAEnum);
		// $1, $2 and $3 are Javassist's names for the constructor parameters; the enum's class
		// literal is passed to the template's superclass constructor ahead of them.
		cnstr1.setBody(String.format("super(%s.class, $1, $2, $3);", enumName));
		ccAEnum.addConstructor(cnstr1);

		CtConstructor cnstr2 = new CtConstructor(new CtClass[] { ccEnum },
				ccAEnum);
		cnstr2.setBody(String.format("super(%s.class, $1);", enumName));
		ccAEnum.addConstructor(cnstr2);

		// SIGNATURE
		ClassFile classFile = ccAEnum.getClassFile();
		// Adds generic metadata only: for pkg/Mode the class appears as
		// AbstractAnimatableEnum<Mode> implementing IAnimatableEnum<Mode>. The bytecode itself
		// stays erased.
		SignatureAttribute classSig = new SignatureAttribute(classFile
				.getConstPool(),
				String
						.format(
								"Lch/welrorel/javie/core/AbstractAnimatableEnum<L%1$s;>;Lch/welrorel/javie/api/IAnimatableEnum<L%1$s;>;",
								enumNameSlash));
		classFile.addAttribute(classSig);

		MethodInfo cnstr1Info = cnstr1.getMethodInfo();
		// Only the three-argument constructor gets a generic signature, declaring its collection
		// as Collection<Keyframe<Mode>>.
		SignatureAttribute cstr1Sig = new SignatureAttribute(cnstr1Info
				.getConstPool(),
				String
						.format(
								"(L%1$s;Ljava/util/Collection<Lch/welrorel/javie/core/Keyframe<L%1$s;>;>;Ljava/lang/String;)V",
								enumNameSlash));
		cnstr1Info.addAttribute(cstr1Sig);

		// Loaded right away so it exists before the exterior that refers to it; the Class result
		// is not kept, and the CtClass is returned for its name.
		ccAEnum.toClass(cl, null);

		return ccAEnum;
	}

	/**
	 * Makes Accessor methods for given property.
	 * 
	 * @param typeName Property type.
	 * @param fieldName Property field name.
	 * @throws CannotCompileException
	 */
	private void makeAccessor(String typeName, String fieldName)
			throws CannotCompileException {
		// The first letter is upper-cased for method names, e.g. radius gives getRadius and
		// setRadius.
		String upperCamelCase = Character.toUpperCase(fieldName.charAt(0))
				+ fieldName.substring(1);
		String interiorName = ccInterior.getName();

		// Exterior getters and setters
		String getter = String.format(
				"public %1$s get%2$s() { return (%1$s) ((%3$s) _interior).%4$s; }",
				typeName, upperCamelCase, interiorName, fieldName);
		// The getter casts _interior to the interior class, reads the field directly and casts the
		// value to the accessor type.
		ccExterior.addMethod(CtMethod.make(getter, ccExterior));

		// When the field already holds a value, its configuration is copied into the new value
		// before replacing it; when the field is null, the new value is stored as given. The tabs
		// are only whitespace in the compiled source.
		String setter = String
				.format(
						"public void set%2$s(%1$s value) {"
								+ "\t\tif (((%3$s) _interior).%4$s != null) {"
								+ "\t\t\tvalue.copyConfigurationFrom((%1$s) ((%3$s) _interior).%4$s);"
								+ "\t\t}" + "\t\t((%3$s) _interior).%4$s = value;"
								+ "}", typeName, upperCamelCase, interiorName,
						fieldName);
		ccExterior.addMethod(CtMethod.make(setter, ccExterior));

		// Expression interface
		String exprGetter = String.format("public abstract Object get%s();",
				upperCamelCase);
		// Expression getters return Object whatever the property type.
		ccExprInterface.addMethod(CtMethod.make(exprGetter, ccExprInterface));
	}

	/**
	 * Sets body for getInteriorClass() method.
	 */
	private void setInteriorClass() {
		try {
			// The template has to declare getInteriorClass; if it does not, the NotFoundException
			// is wrapped.
			CtMethod method = ccExterior.getDeclaredMethod("getInteriorClass");
			method.setBody(String.format("return %s.class;", ccInterior
					.getName()));
		} catch (NotFoundException e) {
			throw new JavieRuntimeException(e);
		} catch (CannotCompileException e) {
			throw new JavieRuntimeException(e);
		}
	}

	/**
	 * Sets body for getType() method.
	 */
	private void setType() {
		try {
			CtMethod method = ccExterior.getDeclaredMethod("getType");
			// Double quotes are escaped so the type stays a valid Java string literal, e.g. a"b
			// becomes "a\"b".
			method.setBody(String.format("return \"%s\";", type.replaceAll(
					"\"", "\\\\\"")));
		} catch (NotFoundException e) {
			throw new JavieRuntimeException(e);
		} catch (CannotCompileException e) {
			throw new JavieRuntimeException(e);
		}
	}

	/**
	 * Checks if effect is a videoEffect and implements it if necessary.
	 */
	private void implementsVideoEffect() {
		CtMethod inEffectMethod;
		try {
			// With no doVideoEffect the effect is not treated as video: the template method keeps
			// its body and VideoEffect is not added.
			inEffectMethod = ccInterior.getDeclaredMethod("doVideoEffect");
		} catch (NotFoundException e) {
			return;
		}

		CtMethod inBoundsMethod;
		try {
			inBoundsMethod = ccInterior.getDeclaredMethod("getVideoBounds");
		} catch (NotFoundException e) {
			// getVideoBounds is optional; without it the template's getVideoBounds body is left
			// unchanged.
			inBoundsMethod = null;
		}

		try {
			int mod = inEffectMethod.getModifiers();
			// Widened because the exterior calls this method directly on the interior.
			if (Modifier.isPrivate(mod)) {
				inEffectMethod.setModifiers(Modifier.setPackage(mod));
			}

			CtMethod exEffectMethod = ccExterior
					.getDeclaredMethod("doVideoEffect");
			exEffectMethod.setBody(String.format(
					"return ((%s) _interior).doVideoEffect();", ccInterior
							.getName()));

			if (inBoundsMethod != null) {
				mod = inBoundsMethod.getModifiers();
				if (Modifier.isPrivate(mod)) {
					inBoundsMethod.setModifiers(Modifier.setPackage(mod));
				}

				CtMethod exBoundsMethod = ccExterior
						.getDeclaredMethod("getVideoBounds");
				exBoundsMethod.setBody(String.format(
						"return ((%s) _interior).getVideoBounds();", ccInterior
								.getName()));
			}

			// The interface is added only after the delegating bodies are in place.
			ccExterior.addInterface(pool
					.get("ch.welrorel.javie.core.VideoEffect"));
		} catch (NotFoundException e) {
			throw new JavieRuntimeException(e);
		} catch (CannotCompileException e) {
			throw new JavieRuntimeException(e);
		}
	}

	/**
	 * Checks if effect is a audioEffect and implements it if necessary.
	 */
	private void implementsAudioEffect() {
		CtMethod inMethod;
		try {
			// The same pattern as video: without doAudioEffect nothing changes. An effect can end
			// up implementing both interfaces.
			inMethod = ccInterior.getDeclaredMethod("doAudioEffect");
		} catch (NotFoundException e) {
			return;
		}

		try {
			int mod = inMethod.getModifiers();
			if (Modifier.isPrivate(mod)) {
				inMethod.setModifiers(Modifier.setPackage(mod));
			}

			CtMethod exMethod = ccExterior.getDeclaredMethod("doAudioEffect");
			exMethod.setBody(String.format(
					"return ((%s) _interior).doAudioEffect();", ccInterior
							.getName()));

			ccExterior.addInterface(pool
					.get("ch.welrorel.javie.core.AudioEffect"));
		} catch (NotFoundException e) {
			throw new JavieRuntimeException(e);
		} catch (CannotCompileException e) {
			throw new JavieRuntimeException(e);
		}
	}

}
