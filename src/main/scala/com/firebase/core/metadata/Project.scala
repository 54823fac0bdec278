package com.firebase.core.metadata

// A Firebase Project, identified by its project ID and its project number.
case class Project(id: String, number: String)
