/*
 * Holds the project, instance and ref pattern that parseResource extracts.
 */
package com.firebase.util.triggers

import com.firebase.util.collections.path.PathPattern

case class ResourceRef(projectNumber: String, instance: String, pattern: PathPattern)
