/*
 * Holds a vector path's name and node array. setPathData either overwrites the existing nodes in
 * place or replaces the array with new node objects.
 */
package unnamed;

public abstract class VectorPathBase extends PathBase {
	public PathNode[] pathData;
  public String pathName;
  public int flags;

  public PathNode[] getPathData() {
    return this.pathData;
  }

  public String getPathName() {
    return this.pathName;
  }

  public void setPathData(final PathNode[] nodes) {
    // nodes can be updated in place only if every node keeps its type and parameter count
    boolean canUpdate = this.pathData != null && nodes != null && this.pathData.length == nodes.length;
    if (canUpdate) {
      for (int i = 0; i < this.pathData.length; ++i) {
        if (this.pathData[i].type != nodes[i].type || this.pathData[i].params.length != nodes[i].params.length) {
          canUpdate = false;
          break;
        }
      }
    }

    // Replacement stores new PathNode objects built from the given nodes, never the caller's array
    // itself.
    if (!canUpdate) {
      final PathNode[] copy = new PathNode[nodes.length];
      for (int i = 0; i < nodes.length; ++i) {
        copy[i] = new PathNode(nodes[i]);
      }
      this.pathData = copy;
    } else {
      // The in-place branch keeps the same array and node objects, so anyone holding the old array
      // sees the new types and parameters.
      final PathNode[] existing = this.pathData;
      for (int i = 0; i < nodes.length; ++i) {
        existing[i].type = nodes[i].type;
        for (int j = 0; j < nodes[i].params.length; ++j) {
          existing[i].params[j] = nodes[i].params[j];
        }
      }
    }
  }

  public VectorPathBase() {
    this.flags = 0;
    this.pathData = null;
  }

  /**
   * Copies the name and builds a new node array. copy.pathData must be non-null, or this throws
   * NullPointerException, and flags is not copied but starts at 0.
   */
  public VectorPathBase(final VectorPathBase copy) {
    this.flags = 0;
    this.pathData = null;
    this.pathName = copy.pathName;
    this.pathData = new PathNode[copy.pathData.length];
    for (int i = 0; i < copy.pathData.length; ++i) {
      this.pathData[i] = new PathNode(copy.pathData[i]);
    }
  }
}
