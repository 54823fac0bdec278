package com.fasterxml.uuid;

/**
 * Intermediate base class for generating UUIDs
 * based on input String values.
 */
public abstract class StringArgGenerator extends UUIDGenerator {}
