package ch.welrorel.javie.core;

/**
 * An entry of the project view: a folder or a media item. Saved with the id of its parent folder.
 */
public interface Item {

	public String getId();

	public String getName();

	public void setName(String name);

	/**
	 * The folder holding this item, or null at the top level.
	 */
	public Folder getParent();

	public void setParent(Folder parent);

	public void afterDecode(Project p) throws ProjectDecodeException;

	/**
	 * Releases what the item holds (its media input).
	 */
	public void dispose();

}
