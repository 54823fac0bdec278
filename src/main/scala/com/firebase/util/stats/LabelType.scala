/*
 * Defines the closed set of label kinds, each carrying a string name. The companion object lists
 * every kind through `all` for its Enumerator base.
 */
package com.firebase.util.stats
import com.firebase.macros.Enumerator

sealed abstract class LabelType(val name: String)

object LabelType extends Enumerator[LabelType] {
    case object AppId extends LabelType("app_id")
    case object ClientPlatform extends LabelType("client_platform")
    case object ClientStat extends LabelType("client_stat")
    case object FBKV extends LabelType("fbkv")

    case object NoLabel extends LabelType("")

    /**
     * The order here differs from the order of declaration above.
     */
    def all: Seq[LabelType] = IndexedSeq(AppId, ClientStat, NoLabel, ClientPlatform, FBKV)
}
