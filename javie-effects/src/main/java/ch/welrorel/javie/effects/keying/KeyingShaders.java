package ch.welrorel.javie.effects.keying;

import ch.welrorel.javie.api.annotations.ShaderSource;

/**
 * The shaders of HSLKey: the key itself (with its matte alone as a variant) and the smoothing of
 * the keyed result over its neighbouring texels (uniform neib: texture coordinate offsets).
 */
public class KeyingShaders {

	/**
	 * key(color): the premultiplied color keyed. Hue, saturation and luma (h in 0..1) inside
	 * similarityMin..Max give alpha 0; beyond, alpha rises to 1 over the blendMin / blendMax widths
	 * (the hue wraps). Where a pixel is partly keyed, its hue is pushed away from the key hue
	 * (bleachHSL.x) by correctionHue (below, above) and its saturation scaled by correctionSat,
	 * both in proportion to the keyed part; correctionAlpha raises partial alphas.
	 */
	@ShaderSource(program = false)
	public static final String[] HSL_KEY_FUNCTIONS = {
		"uniform vec3 similarityMin;",
		"uniform vec3 similarityMax;",
		"uniform vec3 blendMin;",
		"uniform vec3 blendMax;",
		"uniform vec3 bleachHSL;",
		"uniform vec2 correctionHue;",
		"uniform float correctionSat;",
		"uniform float correctionAlpha;",
		"",
		"vec3 rgb2hsl(vec3 c)",
		"{",
		"	float mx = max(c.r, max(c.g, c.b));",
		"	float mn = min(c.r, min(c.g, c.b));",
		"	float l = (mx + mn) * 0.5;",
		"	float d = mx - mn;",
		"	if (d == 0.0) return vec3(0.0, 0.0, l);",
		"	float s = (l < 0.5) ? d/(mx + mn) : d/(2.0 - mx - mn);",
		"	float h = (c.r == mx) ? (c.g - c.b)/d : (c.g == mx) ? 2.0 + (c.b - c.r)/d : 4.0 + (c.r - c.g)/d;",
		"	return vec3(fract(h/6.0 + 1.0), s, l);",
		"}",
		"",
		"float hue2rgb(float p, float q, float h)",
		"{",
		"	h = fract(h);",
		"	return (h < 1.0/6.0) ? p + (q-p)*6.0*h : (h < 0.5) ? q : (h < 2.0/3.0) ? p + (q-p)*(2.0/3.0-h)*6.0 : p;",
		"}",
		"",
		"vec3 hsl2rgb(vec3 c)",
		"{",
		"	float q = (c.z < 0.5) ? c.z*(1.0 + c.y) : c.z + c.y - c.z*c.y;",
		"	float p = 2.0*c.z - q;",
		"	return vec3(hue2rgb(p, q, c.x + 1.0/3.0), hue2rgb(p, q, c.x), hue2rgb(p, q, c.x - 1.0/3.0));",
		"}",
		"",
		"vec3 outside(vec3 x)",
		"{",
		"	return max((similarityMin - x)/blendMin, (x - similarityMax)/blendMax);",
		"}",
		"",
		"vec4 key(vec4 color)",
		"{",
		"	vec3 rgb = (color.a != 0.0) ? color.rgb/color.a : vec3(0.0);",
		"	vec3 hsl = rgb2hsl(rgb);",
		"	vec3 d = outside(hsl);",
		"	float dh = min(d.x, min(outside(hsl + vec3(1.0, 0.0, 0.0)).x, outside(hsl - vec3(1.0, 0.0, 0.0)).x));",
		"	float k = clamp(max(dh, max(d.y, d.z)), 0.0, 1.0);",
		"	float spill = 1.0 - k;",
		"	float diff = fract(hsl.x - bleachHSL.x + 0.5) - 0.5;",
		"	diff *= mix(1.0, (diff < 0.0) ? correctionHue.x : correctionHue.y, spill);",
		"	hsl.x = fract(bleachHSL.x + diff);",
		"	hsl.y = clamp(hsl.y * mix(1.0, correctionSat, spill), 0.0, 1.0);",
		"	float a = min(k * (1.0 + 3.0*correctionAlpha), 1.0) * color.a;",
		"	return vec4(hsl2rgb(hsl)*a, a);",
		"}"
	};

	@ShaderSource(attach = "HSL_KEY_FUNCTIONS")
	public static final String[] HSL_KEY = {
		"uniform sampler2D texture;",
		"",
		"vec4 key(vec4 color);",
		"",
		"void main(void)",
		"{",
		"	gl_FragColor = key(texture2D(texture, gl_TexCoord[0].st));",
		"}"
	};

	/**
	 * The matte alone: white where the key keeps the pixel.
	 */
	@ShaderSource(attach = "HSL_KEY_FUNCTIONS")
	public static final String[] HSL_KEY_MASK_ONLY = {
		"uniform sampler2D texture;",
		"",
		"vec4 key(vec4 color);",
		"",
		"void main(void)",
		"{",
		"	gl_FragColor = vec4(key(texture2D(texture, gl_TexCoord[0].st)).a);",
		"}"
	};

	@ShaderSource
	public static final String[] SMOOTHING_LOW = createSmoothing(8);

	@ShaderSource
	public static final String[] SMOOTHING_HIGH = createSmoothing(24);

	/**
	 * Alpha becomes the mean over the texel and its n neighbours; the texel keeps its colour
	 * (a fully keyed texel takes the neighbours' mean colour).
	 */
	private static String[] createSmoothing(int n) {
		return new String[] {
			"uniform sampler2D texture;",
			"uniform vec2 neib[" + n + "];",
			"",
			"void main(void)",
			"{",
			"	vec2 tc = gl_TexCoord[0].st;",
			"	vec4 c = texture2D(texture, tc);",
			"	vec4 sum = c;",
			"	for (int i = 0; i < " + n + "; ++i) {",
			"		sum += texture2D(texture, tc + neib[i]);",
			"	}",
			"	float a = sum.a / " + (n + 1) + ".0;",
			"	vec3 rgb = (c.a != 0.0) ? c.rgb/c.a : (sum.a != 0.0) ? sum.rgb/sum.a : vec3(0.0);",
			"	gl_FragColor = vec4(rgb*a, a);",
			"}"
		};
	}

}
