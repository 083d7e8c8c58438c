package ch.welrorel.javie.core.shaders;

import ch.welrorel.javie.api.annotations.ShaderSource;

/**
 * The blend functions that blend programs attach (BlendSupportImpl, effects). Every
 * blend_<mode>(pDst, pSrc, opacity) takes premultiplied colours and returns the premultiplied
 * result of pSrc, its alpha times opacity, blended over pDst. The separable and non-separable modes
 * follow the usual compositing formula: with s = pSrc*opacity, d = pDst and B the mode's blend of
 * the unpremultiplied colours Cs and Cd, rgb = s*(1-d.a) + d*(1-s.a) + s.a*d.a*B and
 * a = s.a + d.a - s.a*d.a. ADD adds the premultiplied colours; DISSOLVE shows, at a pixel chosen
 * with probability pSrc.a*opacity, the source opaque; the stencil and silhouette modes scale the
 * destination by the source's alpha or luma.
 */
public class BlendModeShaders {

	@ShaderSource(program = false)
	public static final String[] blend_functions = {
		"const vec3 bf_lumaVec = vec3(0.299, 0.587, 0.114);",
		"#define BF_CH(f, s, d) vec3(f(s.r, d.r), f(s.g, d.g), f(s.b, d.b))",
		"",
		"vec3 bf_unmult(vec4 p) { return (p.a != 0.0) ? p.rgb/p.a : vec3(0.0); }",
		"float bf_lum(vec3 c) { return dot(c, bf_lumaVec); }",
		"",
		"vec4 bf_composite(vec4 d, vec4 s, vec3 b)",
		"{",
		"\treturn vec4(s.rgb*(1.0-d.a) + d.rgb*(1.0-s.a) + s.a*d.a*b, s.a + d.a - s.a*d.a);",
		"}",
		"",
		"float bf_color_burn(float cs, float cd) { return (cd >= 1.0) ? 1.0 : (cs <= 0.0) ? 0.0 : 1.0 - min(1.0, (1.0-cd)/cs); }",
		"float bf_color_dodge(float cs, float cd) { return (cd <= 0.0) ? 0.0 : (cs >= 1.0) ? 1.0 : min(1.0, cd/(1.0-cs)); }",
		"float bf_hard_light(float cs, float cd) { return (cs <= 0.5) ? 2.0*cs*cd : 1.0 - 2.0*(1.0-cs)*(1.0-cd); }",
		"float bf_vivid_light(float cs, float cd) { return (cs <= 0.5) ? bf_color_burn(2.0*cs, cd) : bf_color_dodge(2.0*cs-1.0, cd); }",
		"float bf_pin_light(float cs, float cd) { return (cs <= 0.5) ? min(cd, 2.0*cs) : max(cd, 2.0*cs-1.0); }",
		"float bf_soft_light(float cs, float cd)",
		"{",
		"\tif (cs <= 0.5) return cd - (1.0-2.0*cs)*cd*(1.0-cd);",
		"\treturn cd + (2.0*cs-1.0)*(((cd <= 0.25) ? ((16.0*cd-12.0)*cd+4.0)*cd : sqrt(cd)) - cd);",
		"}",
		"",
		"float sat(vec3 c) { return max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b); }",
		"vec3 set_sat(vec3 c, float s)",
		"{",
		"\tfloat mx = max(max(c.r, c.g), c.b);",
		"\tfloat mn = min(min(c.r, c.g), c.b);",
		"\treturn (mx > mn) ? (c-mn)*s/(mx-mn) : vec3(0.0);",
		"}",
		"vec3 set_lum(vec3 c, float l)",
		"{",
		"\tc += l - bf_lum(c);",
		"\tl = bf_lum(c);",
		"\tfloat mn = min(min(c.r, c.g), c.b);",
		"\tfloat mx = max(max(c.r, c.g), c.b);",
		"\tif (mn < 0.0) c = l + (c-l)*l/(l-mn);",
		"\tif (mx > 1.0) c = l + (c-l)*(1.0-l)/(mx-l);",
		"\treturn c;",
		"}",
		"",
		"vec4 blend_none(vec4 pDst, vec4 pSrc, float opacity) { return pSrc*opacity; }",
		"vec4 blend_normal(vec4 pDst, vec4 pSrc, float opacity) { return pSrc*opacity + pDst*(1.0-pSrc.a*opacity); }",
		"vec4 blend_dissolve(vec4 pDst, vec4 pSrc, float opacity, float dissolveSeed)",
		"{",
		"\tfloat r = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233)) + dissolveSeed) * 43758.5453);",
		"\treturn (r < pSrc.a*opacity) ? vec4(pSrc.rgb/pSrc.a, 1.0) : pDst;",
		"}",
		"vec4 blend_add(vec4 pDst, vec4 pSrc, float opacity)",
		"{",
		"\tvec4 s = pSrc*opacity;",
		"\treturn vec4(s.rgb + pDst.rgb, s.a + pDst.a - s.a*pDst.a);",
		"}",
		"",
		"#define BF_BLEND(name, expr) vec4 name(vec4 pDst, vec4 pSrc, float opacity) { vec3 cs = bf_unmult(pSrc); vec3 cd = bf_unmult(pDst); return bf_composite(pDst, pSrc*opacity, expr); }",
		"BF_BLEND(blend_darken, min(cs, cd))",
		"BF_BLEND(blend_multiply, cs*cd)",
		"BF_BLEND(blend_color_burn, BF_CH(bf_color_burn, cs, cd))",
		"BF_BLEND(blend_linear_burn, max(cs+cd-1.0, 0.0))",
		"BF_BLEND(blend_darker_color, (bf_lum(cs) < bf_lum(cd)) ? cs : cd)",
		"BF_BLEND(blend_lighten, max(cs, cd))",
		"BF_BLEND(blend_screen, cs+cd-cs*cd)",
		"BF_BLEND(blend_color_dodge, BF_CH(bf_color_dodge, cs, cd))",
		"BF_BLEND(blend_linear_dodge, min(cs+cd, 1.0))",
		"BF_BLEND(blend_lighter_color, (bf_lum(cs) > bf_lum(cd)) ? cs : cd)",
		"BF_BLEND(blend_overlay, BF_CH(bf_hard_light, cd, cs))",
		"BF_BLEND(blend_soft_light, BF_CH(bf_soft_light, cs, cd))",
		"BF_BLEND(blend_hard_light, BF_CH(bf_hard_light, cs, cd))",
		"BF_BLEND(blend_linear_light, clamp(cd+2.0*cs-1.0, 0.0, 1.0))",
		"BF_BLEND(blend_vivid_light, BF_CH(bf_vivid_light, cs, cd))",
		"BF_BLEND(blend_pin_light, BF_CH(bf_pin_light, cs, cd))",
		"BF_BLEND(blend_hard_mix, step(1.0, cs+cd))",
		"BF_BLEND(blend_difference, abs(cs-cd))",
		"BF_BLEND(blend_exclusion, cs+cd-2.0*cs*cd)",
		"BF_BLEND(blend_hue, set_lum(set_sat(cs, sat(cd)), bf_lum(cd)))",
		"BF_BLEND(blend_saturation, set_lum(set_sat(cd, sat(cs)), bf_lum(cd)))",
		"BF_BLEND(blend_color, set_lum(cs, bf_lum(cd)))",
		"BF_BLEND(blend_luminosity, set_lum(cd, bf_lum(cs)))",
		"",
		"vec4 blend_stencil_alpha(vec4 pDst, vec4 pSrc, float opacity) { return pDst*(1.0-opacity+opacity*pSrc.a); }",
		"vec4 blend_stencil_luma(vec4 pDst, vec4 pSrc, float opacity) { return pDst*(1.0-opacity+opacity*bf_lum(pSrc.rgb)); }",
		"vec4 blend_silhouette_alpha(vec4 pDst, vec4 pSrc, float opacity) { return pDst*(1.0-opacity*pSrc.a); }",
		"vec4 blend_silhouette_luma(vec4 pDst, vec4 pSrc, float opacity) { return pDst*(1.0-opacity*bf_lum(pSrc.rgb)); }",
	};

}
