/*
 * Defines the admin message named "add_namespace_secret", a case object carrying no data.
 */
package com.firebase.core.namespace

case object AddSecret extends AdminMessage { override val name = "add_namespace_secret" }
