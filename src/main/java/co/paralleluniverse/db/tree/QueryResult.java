/*
 * A three-valued query outcome. ALL answers true to both any and all, SOME answers true only to
 * any, and NONE answers true to neither.
 */
package co.paralleluniverse.db.tree;

public interface QueryResult
{
  public static final QueryResult ALL = new QueryResult()
  {
    public boolean any()
    {
      return true;
    }
    
    public boolean all()
    {
      return true;
    }
  };
  public static final QueryResult SOME = new QueryResult()
  {
    public boolean any()
    {
      return true;
    }
    
    public boolean all()
    {
      return false;
    }
  };
  public static final QueryResult NONE = new QueryResult()
  {
    public boolean any()
    {
      return false;
    }
    
    public boolean all()
    {
      return false;
    }
  };
  
  public boolean any();
  
  public boolean all();
}
