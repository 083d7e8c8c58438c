/*
 * A folder has only the name, id and parent of AbstractItem.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.core.Folder;

public class FolderImpl extends AbstractItem implements Folder {

}
