package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext


internal suspend fun ReaderEngineModule.prefetchPlan(planJson: String): String {
  // Parsing runs inside withContext(Dispatchers.Default), so a parse failure throws before the engine is
  // touched.
  val plan = withContext(Dispatchers.Default) { PreparedPlan.parse(planJson) }
  return engine().prefetchPocket(plan).toString()
}
