/*
 * Enumerates the message categories by internal name, with some categories overriding publicName,
 * and parses internal names back to their objects. apply compares its input against each object's
 * toString and throws IllegalArgumentException for anything else, so public names such as "update"
 * are not accepted. all must list the same objects that apply matches; both currently cover the
 * same fifteen categories, and a new category needs an entry in each.
 */
package com.firebase.core.namespace

object MessageNames extends com.firebase.macros.Enumerator[MessageName] {
  /**
   * Each case is a stable identifier pattern, so matching is string equality on the toString val;
   * for example "get_shallow" yields ShallowGet, while "Get" falls through to the exception
   * because the comparison is case-sensitive.
   */
  def apply(internalName: String): MessageName = internalName match {
    case ClientManagement.toString => ClientManagement
    case Listen.toString => Listen
    case OnDisconnect.toString => OnDisconnect
    case Auth.toString => Auth
    case AppCheck.toString => AppCheck
    case Put.toString => Put
    case Merge.toString => Merge
    case Transaction.toString => Transaction
    case Get.toString => Get
    case ShallowGet.toString => ShallowGet
    case PublicMetadata.toString => PublicMetadata
    case Admin.toString => Admin
    case Internal.toString => Internal
    case SuperUser.toString => SuperUser
    case Metadata.toString => Metadata
    case _ => throw new IllegalArgumentException(s"Invalid NamespaceMessageName $internalName")
  }

  case object Listen                    extends MessageName { final override val toString = "listen" }
  case object Auth                      extends MessageName { final override val toString = "auth" }
  case object AppCheck                  extends MessageName { final override val toString = "app_check" }
  case object Put                       extends MessageName { final override val toString = "put" }
  /**
   * The internal name is merge and the public name is update, so apply("update") throws.
   */
  case object Merge                     extends MessageName { final override val toString = "merge"; final override val publicName = "update" }
  case object Transaction               extends MessageName { final override val toString = "transaction" }
  case object Get                       extends MessageName { final override val toString = "get" }
  case object ShallowGet                extends MessageName { final override val toString = "get_shallow" }
  case object OnDisconnect              extends MessageName { final override val toString = "on_disconnect" }

  case object ClientManagement          extends MessageName { final override val toString = "client_management" }

  /**
   * Four categories share the public name admin, which is also Admin's internal name, so a public
   * name does not identify a single category.
   */
  case object PublicMetadata            extends MessageName { final override val toString = "get_public_metadata"; final override val publicName = "admin" }
  case object Admin                     extends MessageName { final override val toString = "admin" }
  case object Internal                  extends MessageName { final override val toString = "internal";   final override val publicName = "admin" }
  case object SuperUser                 extends MessageName { final override val toString = "super_user"; final override val publicName = "admin" }

  case object Metadata                  extends MessageName { final override val toString = "metadata";   final override val publicName = "admin" }

  def all: Set[MessageName] = Set(Listen, Auth, AppCheck, Put, Merge, Transaction, Get, ShallowGet, OnDisconnect, ClientManagement, PublicMetadata, Admin, Internal, SuperUser, Metadata)
}
