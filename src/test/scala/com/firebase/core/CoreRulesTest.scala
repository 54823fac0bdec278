/*
 * Checks two core pieces without a running server. The first is the rules parser, which accepts
 * comments and a trailing comma only when parsing is not strict, and reports each error as
 * "line:column: message". The second is the metadata persistence, which gives a namespace it has
 * never stored the default rules, its secrets and strict trigger validation.
 */
package com.firebase.core

import com.firebase.core.metadata.NamespaceMetadataDefaults
import com.firebase.core.namespace.cluster.{VNodeBinding, fromStr => vnodeFromString}
import com.firebase.core.namespace.rules.DEFAULT_RULES
import com.firebase.core.namespace.rules.tree.RuleNodeParser
import com.firebase.core.persistence.backend.dummy.{DummyConfig, EmulatorMetadataPersistence}
import com.firebase.core.util.Hostname
import com.firebase.util.result.Error
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CoreRulesTest {

  @Test def rulesParserAcceptsCommentsAndReportsErrorsWithTheirPlace(): Unit = {
    val rules =
      """{"rules": {".read": "auth != null", // who may read
        |  "items": {".indexOn": ["height"], "$id": {".validate": "newData.hasChildren(['height'])"}},}}""".stripMargin
    assertTrue(RuleNodeParser.parse(rules, strict = false).isValue)
    assertEquals(Error("2:94: Expected a string key.\n"), RuleNodeParser.parse(rules, strict = true))
    assertEquals(Error("1:34: Unexpected end of expression\n"), RuleNodeParser.parse("""{"rules": {".read": "auth.uid == "}}""", strict = false))
    assertEquals(Error("1:22: Unknown variable 'foo'.\n"), RuleNodeParser.parse("""{"rules": {".read": "foo"}}""", strict = false))
    assertEquals(Error("1:2: Expected 'rules' property.\n"), RuleNodeParser.parse("""{"rulez": {}}""", strict = false))
  }

  @Test def newNamespaceGetsDefaultRulesAndSecrets(): Unit = {
    val backend = new DummyConfig(Map.empty, Set(VNodeBinding(vnodeFromString("0"), Hostname("localhost")))).loadBackend(null).get
    val persistence = new EmulatorMetadataPersistence(backend.getQuotaPersistence, NamespaceMetadataDefaults(16384))
    // The name "mydb" was never written, yet the read yields settings. The first get unwraps the
    // result and the second unwraps the option.
    val settings = persistence.readMetadata("mydb").get.get.toAdminMap("mydb")
    assertEquals(DEFAULT_RULES, settings("rules"))
    assertTrue(Set("mydb", "_secret").subsetOf(settings("secrets").asInstanceOf[Set[String]]))
    assertEquals(true, settings("strictTriggerValidation"))
  }
}
