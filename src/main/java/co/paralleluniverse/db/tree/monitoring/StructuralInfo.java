/*
 * Holds an immutable snapshot of tree structure figures, with two ratios derived once in the
 * constructor.
 */
package co.paralleluniverse.db.tree.monitoring;

import java.beans.ConstructorProperties;

public final class StructuralInfo {
  final int height;
  final int size;
  final int nodes;
  final int splits;
  final int children;
  final double childrenPerNode;
  final double childrenPerSuperNode;

  /**
   * Maps constructor parameters to the getters of the same names, so the java.beans and MXBean
   * machinery can rebuild an instance from its properties.
   */
  @ConstructorProperties({ "height", "size", "nodes", "splits", "children" })
  public StructuralInfo(int height, int size, int nodes, int splits, int children) {
    this.size = size;
    this.height = height;
    this.nodes = nodes;
    this.splits = splits;
    this.children = children;
    // Uses double division, so zero nodes gives Infinity or NaN rather than an exception; 30
    // children over 10 nodes gives 3.0.
    this.childrenPerNode = (double)children / nodes;
    // Divides by nodes minus splits; 30 children, 10 nodes and 4 splits give 30 / 6 = 5.0.
    this.childrenPerSuperNode = (double) children / (nodes - splits);
  }

  public int getHeight() {
    return height;
  }

  public int getNodes() {
    return nodes;
  }

  public int getSize() {
    return size;
  }

  public int getSplits() {
    return splits;
  }

  public int getChildren() {
    return children;
  }

  public double getChildrenPerNode() {
    return childrenPerNode;
  }
}
