package ch.welrorel.javie.api;

/**
 * The render quality. Effects may take cheaper paths at DRAFT and more precise ones at BEST.
 */
public enum Quality {

	DRAFT,
	NORMAL,
	BEST

}
