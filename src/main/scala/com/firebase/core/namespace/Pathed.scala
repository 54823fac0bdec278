/*
 * Makes each type that mixes it in supply one abstract path.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path

trait Pathed {
  def path: Path
}
