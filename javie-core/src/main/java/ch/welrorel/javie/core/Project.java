package ch.welrorel.javie.core;

import java.util.List;

/**
 * A project: its items (folders, compositions, media) and its compositions. A project file is
 * the project encoded by ProjectEncoder.
 */
public interface Project {

	public List<Item> getItems();

	public List<Composition> getCompositions();

	/**
	 * The item of that id, or null.
	 */
	public Item getItem(String id);

	/**
	 * The composition of that id, or null.
	 */
	public Composition getComposition(String id);

	/**
	 * Links a decoded project: items to their parent folders and compositions, layers to their
	 * items, effects to the project.
	 */
	public void afterDecode() throws ProjectDecodeException;

}
