package co.paralleluniverse.db.tree;

/**
 * Creates Syncer instances for jobs; the type parameter named Sync hides the Sync interface here.
 */
public interface SyncFactory<Sync extends Syncer> {
    public Sync createSync();
}
