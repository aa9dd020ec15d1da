package net.dalsalix.mc.tlcp.model;

/**
 * Base of everything that a record of a lock message decodes to.
 */
public class Entity {
}
