/*
 * Node whose children are reached by integer index through getChild.
 */
package unnamed;

public interface CellSource extends Node {
	Node getChild(int index);
}
