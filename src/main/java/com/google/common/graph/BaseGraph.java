package com.google.common.graph;

import java.util.Set;

/** Stub for Guava BaseGraph */
interface BaseGraph<N> extends SuccessorsFunction<N> {
  boolean isDirected();

  /**
   * Overrides SuccessorsFunction.successors with a Set return type for graphs.
   */
  @Override
  Set<N> successors(N node);
}
