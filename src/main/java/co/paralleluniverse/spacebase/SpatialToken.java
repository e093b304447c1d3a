/*
 * Marks a Sync handle as a spatial token, adding no members.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Sync;

public interface SpatialToken extends Sync {}
