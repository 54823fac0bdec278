/*
 * Forge configuration whose three fields are all empty strings.
 */
package com.firebase.server.forge

import com.firebase.server.staticfile.ForgeConfig

object EmptyForgeConfig extends ForgeConfig("", "", "")
