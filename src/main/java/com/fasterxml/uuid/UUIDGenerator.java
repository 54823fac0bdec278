package com.fasterxml.uuid;

/**
 * Shared base class used by all UUID Generators.
 */
public abstract class UUIDGenerator {
  /**
   * Protected, so only subclasses can create an instance.
   */
  protected UUIDGenerator() {}
}
