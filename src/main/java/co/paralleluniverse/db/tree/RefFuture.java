/*
 * A future whose result is built on demand: get blocks in join and only then calls makeResult.
 */
package co.paralleluniverse.db.tree;

import java.util.concurrent.TimeUnit;

public abstract class RefFuture<R>
{
  protected abstract R makeResult();
  
  public abstract void join();
  
  public abstract boolean isDone();
  
  public abstract boolean join(long timeout, TimeUnit unit);
  
  public final R get()
  {
    join();
    return makeResult();
  }
}
