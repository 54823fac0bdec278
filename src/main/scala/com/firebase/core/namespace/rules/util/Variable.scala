package com.firebase.core.namespace.rules.util

// A variable has a name and a value as a String
case class Variable(name: String, value: String)
