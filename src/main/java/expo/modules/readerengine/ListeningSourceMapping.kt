package expo.modules.readerengine

import org.json.JSONArray
import org.json.JSONObject

// Maps listening positions between the unit sets of listening plans by
// source id.
internal object ListeningSourceMapping {
    private fun groups(plan: JSONObject?): List<List<String>> {
        // Entries that are not arrays are dropped.
        val groups = plan?.optJSONArray("joinGroups") ?: return emptyList()
        return (0 until groups.length()).mapNotNull { index ->
            groups.optJSONArray(index)?.let { group ->
                (0 until group.length()).map { group.optString(it) }
            }
        }
    }

    // Walks forward from the source's old index across the spans of the
    // plans' join groups and across backward steps in the plan's unit order,
    // and returns the old source id at the furthest index reached.
    @Suppress("NestedBlockDepth")
    fun boundary(
        plan: JSONObject,
        sourceId: String,
        old: Map<String, Int>,
        oldPlan: JSONObject? = null,
    ): String {
        // A source missing from old is returned unchanged.
        val position = old[sourceId] ?: return sourceId
        // Each pair is (lowest, highest) old index of a group's known members; unknown members are
        // ignored.
        val spans = (groups(plan) + groups(oldPlan)).mapNotNull { group ->
            val indices = group.mapNotNull(old::get)
            indices.takeIf(List<Int>::isNotEmpty)?.let { it.min() to it.max() }
        }.toMutableList()
        val units = plan.optJSONArray("units") ?: JSONArray()
        (0 until units.length())
            .mapNotNull { units.optJSONObject(it)?.optString("id")?.let(old::get) }
            .zipWithNext()
            .forEach { (first, second) ->
                if (first > second) spans.add(second to first)
            }
        // Sorting by the low end lets one pass chain overlaps: from position 2, spans (1,4) then
        // (3,6) move the end to 4, then 6.
        spans.sortBy(Pair<Int, Int>::first)
        var endPosition = position
        spans.forEach { (low, high) ->
            if (low <= endPosition && high >= position) {
                endPosition = maxOf(endPosition, high)
            }
        }
        // When several ids share that index, the first in map order is returned.
        return old.entries.firstOrNull { it.value == endPosition }?.key ?: sourceId
    }

    // The index of a source id in [direct], else that of its alias in the
    // plan's sourceAliases, else null.
    fun index(plan: JSONObject, sourceId: String, direct: Map<String, Int>): Int? = direct[sourceId]
        ?: plan.optJSONObject("sourceAliases")?.optString(sourceId)?.takeIf(String::isNotBlank)
            ?.let(direct::get)

    // The unit index to continue from. With [passedSources], the first unit
    // at or after the anchor that was not already passed; otherwise the first
    // upcoming unit when the consumed source is join-grouped, else the unit
    // after the consumed one.
    fun nextIndex(
        plan: JSONObject,
        consumed: String?,
        upcoming: List<String>,
        units: JSONArray,
        passedSources: Set<String>? = null,
    ): Int {
        // A unit without an id throws; with duplicate ids, the last index wins.
        val direct = (0 until units.length())
            .associate { units.getJSONObject(it).getString("id") to it }
        if (passedSources != null) {
            val passed = passedSources.asSequence().mapNotNull { index(plan, it, direct) }.toSet()
            val reachable = (listOfNotNull(consumed) + upcoming).mapNotNull { index(plan, it, direct) }
            // Any decrease among the reachable indices means the order runs backward, so the start
            // is the last reachable unit.
            val backward = reachable.zipWithNext().any { (first, second) -> first > second }
            val consumedIndex = consumed?.let { index(plan, it, direct) }?.plus(1)
            val lookahead = upcoming.firstNotNullOfOrNull { index(plan, it, direct) }
            val start = when {
                backward -> reachable.lastOrNull() ?: units.length()
                consumedIndex != null -> consumedIndex
                else -> lookahead ?: units.length()
            }
            // units.length() means no unit is left to play.
            return (start until units.length()).firstOrNull { it !in passed } ?: units.length()
        }
        val grouped = consumed != null && groups(plan).any { consumed in it }
        if (grouped) {
            // An exact id match among upcoming is preferred over an alias match.
            return upcoming.firstNotNullOfOrNull { direct[it] }
                ?: upcoming.firstNotNullOfOrNull { index(plan, it, direct) }
                ?: units.length()
        }
        if (consumed != null) {
            // A consumed id that is not a unit falls through to the upcoming lookup.
            val next = direct[consumed]?.plus(1)
            if (next != null) return next
        }
        return upcoming.firstNotNullOfOrNull { index(plan, it, direct) } ?: units.length()
    }

    // The old source ids up to and including [consumedIndex], plus every
    // aliased source whose target is among them, unless a join group holding
    // that source reaches a unit past [consumedIndex].
    fun passedSources(oldPlan: JSONObject, oldUnits: JSONArray, consumedIndex: Int): Set<String> {
        val direct = (0 until oldUnits.length())
            .associate { oldUnits.getJSONObject(it).getString("id") to it }
        // Covers units 0 through consumedIndex, clamped: -1 gives an empty set, and 2 with five
        // units gives the first three ids.
        val span = (0 until minOf(oldUnits.length(), maxOf(0, consumedIndex + 1)))
            .mapTo(linkedSetOf()) { oldUnits.getJSONObject(it).getString("id") }
        val aliases = oldPlan.optJSONObject("sourceAliases") ?: return span
        val joinGroups = groups(oldPlan)
        aliases.keys().forEach { source ->
            if (source in direct) return@forEach
            val target = aliases.optString(source)
            if (target !in direct || target !in span) return@forEach
            val jumps = joinGroups.filter { source in it }
            // With no group holding the source, all is true and the alias is added.
            if (jumps.all { group ->
                    group.all { entry -> direct[entry].let { it == null || it <= consumedIndex } }
                }
            ) {
                span.add(source)
            }
        }
        return span
    }
}
