/*
 * Exposes read-only counts of transactions, writes, joins and queries, and the average query
 * result size.
 */
package co.paralleluniverse.db.tree.monitoring;

public interface PerfTransactionsMXBean {
    int getTransactions();

    int getDeletes();

    int getInserts();

    int getUpdates();

    int getJoins();

    int getQueries();

    float getAvgQueryResults();
}
