package ch.welrorel.javie.api;

/**
 * The blend modes of IBlendSupport. Every constant but DANCING_DISSOLVE has a shader program of
 * the same name in each program set; DANCING_DISSOLVE uses DISSOLVE's with a seed that changes
 * with time.
 */
public enum BlendMode {

	NONE,
	NORMAL,
	DISSOLVE,
	DANCING_DISSOLVE,

	DARKEN,
	MULTIPLY,
	COLOR_BURN,
	LINEAR_BURN,
	DARKER_COLOR,

	ADD,
	LIGHTEN,
	SCREEN,
	COLOR_DODGE,
	LINEAR_DODGE,
	LIGHTER_COLOR,

	OVERLAY,
	SOFT_LIGHT,
	HARD_LIGHT,
	LINEAR_LIGHT,
	VIVID_LIGHT,
	PIN_LIGHT,
	HARD_MIX,

	DIFFERENCE,
	EXCLUSION,

	HUE,
	SATURATION,
	COLOR,
	LUMINOSITY,

	STENCIL_ALPHA,
	STENCIL_LUMA,
	SILHOUETTE_ALPHA,
	SILHOUETTE_LUMA

}
