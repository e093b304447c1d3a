package co.paralleluniverse.spacebase.examples;

import co.paralleluniverse.db.api.DbExecutors;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpaceBaseBuilder;
import co.paralleluniverse.spacebase.SpatialQueries;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

/**
 * Builds a SpaceBase, inserts a few boxes, and prints those within range of a point.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Two dimensions, so each box below is given as min and max on x, then on y.
        final SpaceBase<String> sb = new SpaceBaseBuilder().setDimensions(2).setExecutor(DbExecutors.concurrent(2)).build("example");
        sb.insert("a", AABB.create(0, 1, 0, 1));
        sb.insert("b", AABB.create(2, 3, 2, 3));
        sb.insert("c", AABB.create(10, 11, 10, 11));
        // range(point, 3) keeps boxes within distance 3: "b" lies at squared distance 2²+2² = 8 ≤
        // 9 and is found, while "c" lies at 10²+10² = 200 and is not.
        sb.query(SpatialQueries.range(AABB.create(0, 0, 0, 0), 3), new SpatialVisitor<String>() {
            @Override
            public void visit(String elem, SpatialToken token) {
                System.out.println("found " + elem);
            }

            @Override
            public void done() {
            }
        }).join();
        sb.shutdown();
    }
}
