package com.google.common.graph;

import java.util.Set;

/** Stub for Guava Network */
public interface Network<N,E> extends SuccessorsFunction<N> {
  boolean isDirected();

  /**
   * Network extends SuccessorsFunction directly, so it repeats successors with Set.
   */
  @Override
  Set<N> successors(N node);
}
