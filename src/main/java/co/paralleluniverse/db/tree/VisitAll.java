package co.paralleluniverse.db.tree;

/**
 * A {@link Visit} implementation that returns {@link QueryResult#ALL} for both {@link #queryContainer(Scheduler.Task, Node)}
 * and {@link #queryContainer(Scheduler.Task, Node, int)}.
 */
class VisitAll<R, T> extends Visit<R, T> {
    /**
     * Every node and child matches, so run never queries children one by one, and every record is
     * visited.
     */
    public VisitAll(byte mode) {
        super(mode);
    }

    public VisitAll(byte mode, boolean collect) {
        super(mode, collect);
    }

    @Override
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node) {
        return QueryResult.ALL;
    }

    @Override
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node, int iChild) {
        return QueryResult.ALL;
    }
}
