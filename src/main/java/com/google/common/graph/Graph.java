package com.google.common.graph;

import java.util.Set;

/** Stub for Guava Graph */
public interface Graph<N> extends BaseGraph<N> {
  /**
   * Redeclared from BaseGraph, still returning a Set of adjacent nodes.
   */
  @Override
  Set<N> successors(N node);
}
