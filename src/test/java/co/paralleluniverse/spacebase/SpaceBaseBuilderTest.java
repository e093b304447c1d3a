package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.DbExecutors;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The builder's checks.
 */
public class SpaceBaseBuilderTest {
    @Test
    public void dimensionsMustBeTwoOrThree() {
        try {
            new SpaceBaseBuilder().setDimensions(4);
            fail();
        } catch (IllegalArgumentException e) {
        }
        // Without setDimensions, build throws IllegalArgumentException.
        try {
            new SpaceBaseBuilder().setExecutor(DbExecutors.concurrent(1)).build(Spaces.name());
            fail("built without dimensions");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void nodeWidthMustBeFiveToThirtyTwo() {
        // 4 and 33 lie just outside 5..32. The error comes from build as IllegalStateException,
        // not from the setter.
        for (int width : new int[]{4, 33}) {
            try {
                new SpaceBaseBuilder().setDimensions(2).setNodeWidth(width).setExecutor(DbExecutors.concurrent(1)).build(Spaces.name());
                fail("width " + width);
            } catch (IllegalStateException e) {
            }
        }
    }

    @Test
    public void retryLimitMustBeOneToTen() {
        // 0 and 11 lie just outside 1..10, and the setter itself rejects them.
        for (int limit : new int[]{0, 11}) {
            try {
                new SpaceBaseBuilder().setOptimisticLocking(1, limit);
                fail("limit " + limit);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Test
    public void noChangeAfterBuild() {
        final SpaceBaseBuilder builder = new SpaceBaseBuilder().setDimensions(2).setExecutor(DbExecutors.concurrent(1));
        final SpaceBase<Object> sb = builder.build(Spaces.name());
        try {
            // Any setter after build throws IllegalStateException. The built instance is shut down
            // either way.
            builder.setNodeWidth(10);
            fail();
        } catch (IllegalStateException e) {
        } finally {
            sb.shutdown();
        }
    }
}
