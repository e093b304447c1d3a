/*
 * Builds an indented text picture of a tree through a read-only visit of every node. Each visitor
 * instance holds one label: a node's text followed by its right-hand neighbours joined by arrows,
 * or a data item's text. createArgForChild hands this visitor to each child, and setArg adds the
 * receiving visitor to that parent's children list. print then walks these instances depth-first,
 * with one tab per level.
 */
package co.paralleluniverse.db.tree;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

final class PrettyPrint<R, T> extends VisitAll<R, T>
{
  private List<PrettyPrint> children = new ArrayList();
  private String str = null;
  
  PrettyPrint()
  {
    super(MODE_READONLY);
  }
  
  protected PrettyPrint<R, T> clone()
  {
    PrettyPrint<R, T> pp = (PrettyPrint)super.clone();
    // super.clone copies fields shallowly, so without a fresh list and label the clone would share
    // its parent's children.
    pp.children = new ArrayList();
    pp.str = null;
    return pp;
  }
  
  public void run(Scheduler.Task<R> task, Node<R, T> node)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(node.toString());
    // Follows the getRightNode chain to its end, giving for example "A -> B -> C".
    for (Node<R, T> n = node.getRightNode(task); n != null; n = n.getRightNode(task))
      sb.append(" -> ").append(n.toString());
    this.str = sb.toString();
    super.run(task, node);
  }
  
  public void visitData(Scheduler.Task<R> task, Data<R, T> data)
  {
    this.str = data.toString();
  }
  
  protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child)
  {
    return this;
  }
  
  protected void setArg(Object arg)
  {
    PrettyPrint parent = (PrettyPrint)arg;
    parent.children.add(this);
    super.setArg(arg);
  }
  
  public void print(PrintStream out)
  {
    print(out, 0);
  }
  
  private void print(PrintStream out, int depth)
  {
    for (int i = 0; i < depth; i++)
      out.print('\t');
    out.println(this.str);
    for (PrettyPrint c : this.children)
      c.print(out, depth + 1);
  }
  
  public String toString()
  {
    return "PrettyPrint@" + System.identityHashCode(this) + "[children: " + this.children.size() + " parent: " + getArg() + "]";
  }
  
  private static class TreeNode
  {
    private Object obj = null;
    final List<TreeNode> children = new ArrayList();
    
    public TreeNode() {}
    
    public TreeNode(Object obj)
    {
      this.obj = obj;
    }
    
    public Object getObj()
    {
      return this.obj;
    }
    
    public void setObj(Object obj)
    {
      this.obj = obj;
    }
  }
}
