/*
 * Reads the bundled forge.html resource, swaps its auth and web root placeholders for the
 * ForgeConfig values, and returns the result as bytes.
 */
package com.firebase.server.staticfile

import java.io.InputStream

import com.firebase.util.misc

object ForgeLoader {

  val AUTH_ROOT = "$AUTH_ROOT$"
  val WEB_ROOT = "$WEB_ROOT$"

  def defaultForgeFile: InputStream = getClass.getResourceAsStream("/forge.html")

  def loadFromConfig(config: ForgeConfig): Array[Byte] = {
    val replacements = Map (
      AUTH_ROOT -> config.authRoot,
      WEB_ROOT -> config.webRoot
    )

    // Each call opens a fresh stream and closes it in finally, even if the substitution throws.
    val forgeFile = defaultForgeFile
    try {
      misc.ResourceLoader.loadAsBytesWithUTF8Replacements(forgeFile, replacements)
    }
    finally forgeFile.close()
  }
}

case class ForgeConfig(authRoot: String, webRoot: String, appManagerUrlRoot: String)
