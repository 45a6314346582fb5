package expo.modules.readerengine

import kotlinx.coroutines.withContext

import unnamed.q52

internal suspend fun ReaderEngineModule.prefetchPlan(planJson: String): String {
  // Parsing runs inside withContext(q52.a), so a parse failure throws before the engine is
  // touched.
  val plan = withContext(q52.a) { PreparedPlan.parse(planJson) }
  return engine().prefetchPocket(plan).toString()
}
