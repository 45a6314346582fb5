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

    // On a mismatch the nodes are deep-copied, so later edits to the caller's array do not reach
    // this path. A null nodes throws NullPointerException here.
    if (!canUpdate) {
      final PathNode[] copy1 = new PathNode[nodes.length];
      for (int i = 0; i < nodes.length; ++i) {
        copy1[i] = new PathNode(nodes[i]);
      }
      this.pathData = copy1;
    } else {
      final PathNode[] existing = this.pathData;
      for (int i2 = 0; i2 < nodes.length; ++i2) {
        existing[i2].type = nodes[i2].type;
        for (int i3 = 0; i3 < nodes[i2].params.length; ++i3) {
          existing[i2].params[i3] = nodes[i2].params[i3];
        }
      }
    }
  }

  public VectorPathBase() {
    this.flags = 0;
    this.pathData = null;
  }

  /**
   * Deep-copies every node. copy.pathData must be non-null. flags starts at 0 and is not taken
   * from copy.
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
