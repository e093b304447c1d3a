/*
 * An abstract object holding a settable reference of type R and a dirty flag that can be cleared.
 */
package co.paralleluniverse.db.tree;

abstract class ReferencedObject<R>
{
  public abstract void setRef(R ref);
  
  public abstract R getRef();
  
  public abstract boolean isDirty();
  
  public abstract void clearDirty();
}
