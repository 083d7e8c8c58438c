/*
 * A folder of the project view; items name it as their parent.
 */
package ch.welrorel.javie.core;

public interface Folder extends Item {

}
