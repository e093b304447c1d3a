package co.paralleluniverse.db.tree;

/**
 * Creates Syncer instances for jobs.
 */
public interface SyncFactory<S extends Syncer> {
    public S createSync();
}
