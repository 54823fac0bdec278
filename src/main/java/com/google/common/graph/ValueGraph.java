package com.google.common.graph;

import java.util.Set;

/** Stub for Guava ValueGraph */
public interface ValueGraph<N,V> extends BaseGraph<N> {
  /**
   * Redeclared from BaseGraph, keeping the Set return type for nodes.
   */
  @Override
  Set<N> successors(N node);
}
