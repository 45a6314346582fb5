/*
 * Rewrites an ONNX model file by editing its protobuf bytes directly, replacing each ConvInteger
 * node of the top-level graph with a float pipeline. convert splits the model into fields and the
 * graph into nodes, then for each ConvInteger builds new node bytes through node, which encodes
 * with bytes, string and writeVarint. Replacements are keyed by the old node's start offset. The
 * file is then written back with every other field copied byte for byte and the graph's length
 * prefix recomputed.
 */
package expo.modules.readerengine

import java.io.File
import java.io.OutputStream

internal object NeuralModelOptimizer {
    /**
     * Writes one length-delimited field: a tag of the field number shifted left three with wire
     * type 2, then the payload length, then the payload. For example, field 1 with a 3-byte
     * payload begins 0x0A 0x03.
     */
    private fun bytes(out: OutputStream, number: Int, value: ByteArray) {
        writeVarint(out, (number shl 3).toLong() or 2)
        writeVarint(out, value.size.toLong())
        out.write(value)
    }

    private fun string(out: OutputStream, number: Int, value: String) = bytes(out, number, value.encodeToByteArray())

    /**
     * Encodes a node message: each input as field 1, then output as 2, name as 3 and op type as 4.
     * Attribute fields arrive already encoded and are copied unchanged, followed by an optional
     * "to" attribute.
     */
    private fun node(
        op: String,
        inputs: List<String>,
        output: String,
        name: String,
        attributes: List<ByteArray> = emptyList(),
        cast: Int? = null
    ): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        inputs.forEach { string(out, 1, it) }
        string(out, 2, output)
        string(out, 3, name)
        string(out, 4, op)
        attributes.forEach(out::write)
        if (cast != null) {
            // "to" attribute: integer value (field 3) with attribute type INT (field 20 = 2)
            val attr = java.io.ByteArrayOutputStream()
            string(attr, 1, "to")
            writeVarint(attr, 0x18)
            writeVarint(attr, cast.toLong())
            // 0xA0 is field 20 with wire type 0. Because it is above 0x7f, writeVarint emits it as
            // two bytes, 0xA0 then 0x01.
            writeVarint(attr, 0xA0)
            writeVarint(attr, 2)
            bytes(out, 5, attr.toByteArray())
        }
        return out.toByteArray()
    }

    /**
     * start is the tag's offset, payload the first value byte, and end is one past the value. For
     * wire type 2, payload skips the length prefix, so start..end covers the whole encoded field.
     */
    data class Field(val number: Int, val start: Int, val payload: Int, val end: Int, val wire: Int)

    /**
     * Decodes base-128 with the low group first: each byte adds its low seven bits at the next
     * shift, and a byte below 0x80 ends the number. For example, 0xAC 0x02 gives 44 + (2 shl 7) =
     * 300. Running out of bytes, or ten bytes without an end, fails.
     */
    private fun varint(data: ByteArray, start: Int, end: Int): Pair<Long, Int> {
        var shift = 0
        var value = 0L
        var index = start
        while (index < end && shift < 64) {
            val byte = data[index++].toLong() and 0xff
            value = value or ((byte and 0x7f) shl shift)
            if (byte < 0x80) return value to index
            shift += 7
        }
        error("Malformed model varint.")
    }

    /**
     * Splits a byte range into consecutive fields without looking inside nested messages. Callers
     * go one level deeper by passing a field's payload..end.
     */
    private fun fields(data: ByteArray, start: Int = 0, end: Int = data.size): List<Field> {
        val result = mutableListOf<Field>()
        var cursor = start
        while (cursor < end) {
            val key = varint(data, cursor, end)
            val number = (key.first ushr 3).toInt()
            val wire = (key.first and 7).toInt()
            // A key of zero would mean field 0, and a negative key comes from an overlong varint.
            // A number beyond Int range cannot fit in Field.
            if (key.first <= 0 || (key.first ushr 3) > Int.MAX_VALUE) {
                throw IllegalArgumentException("Malformed model tag.")
            }
            var valueStart = key.second
            var valueEnd = valueStart
            when (wire) {
                0 -> valueEnd = varint(data, valueStart, end).second
                1 -> valueEnd += 8
                2 -> {
                    val size = varint(data, valueStart, end)
                    valueStart = size.second
                    // The length is checked against the bytes left before the Int conversion, so a
                    // huge or negative length cannot wrap valueEnd.
                    if (size.first < 0 || size.first > end - valueStart) {
                        throw IllegalArgumentException("Malformed model field length.")
                    }
                    valueEnd = valueStart + size.first.toInt()
                }
                5 -> valueEnd += 4
                else -> error("Unsupported model wire type.")
            }
            // This is the only bounds check for the fixed-width wire types 1 and 5.
            if (valueStart > valueEnd || valueEnd > end) {
                throw IllegalArgumentException("Truncated model field.")
            }
            result += Field(number, cursor, valueStart, valueEnd, wire)
            cursor = valueEnd
        }
        return result
    }

    private fun text(data: ByteArray, field: Field): String = data.decodeToString(field.payload, field.end)

    /**
     * Emits seven bits per byte, low group first, and sets the high bit on every byte except the
     * last.
     */
    private fun writeVarint(out: OutputStream, value: Long) {
        var rest = value
        while (rest >= 0x80) {
            out.write(((rest and 0x7f) or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }

    /**
     * Returns the number of replaced nodes. Throws if the graph field is missing or repeated, if
     * the model was already converted, or if no node qualifies.
     */
    fun convert(source: File, target: File): Int {
        val data = source.readBytes()
        val modelFields = fields(data)
        val graphField = modelFields.single { it.number == 7 && it.wire == 2 }
        val graph = fields(data, graphField.payload, graphField.end)
        val nodes = graph.filter { it.number == 1 && it.wire == 2 }
        val replacements = LinkedHashMap<Int, ByteArray>()
        var optimized = 0
        nodes.forEach { graphNode ->
            val sections = fields(data, graphNode.payload, graphNode.end)
            // A name carrying the generated prefix means an earlier run produced this model, so
            // converting again is refused.
            if (sections.any { it.number == 3 && text(data, it).startsWith("reader_float_conv_") }) {
                error("Model already optimized.")
            }
            val operation = sections.firstOrNull { it.number == 4 } ?: return@forEach
            if (text(data, operation) != "ConvInteger") return@forEach
            // A non-empty domain is rejected with an exception rather than skipped.
            if (sections.any { it.number == 7 && text(data, it).isNotEmpty() }) {
                throw IllegalArgumentException("Unexpected convolution domain.")
            }
            val inputs = sections.filter { it.number == 1 }.map { text(data, it) }
            val outputs = sections.filter { it.number == 2 }.map { text(data, it) }
            // Requires all four inputs (data, weights and both zero points) and exactly one
            // output.
            if (inputs.size != 4 || outputs.size != 1) {
                throw IllegalArgumentException("Unexpected integer convolution signature.")
            }
            // The counter keeps names unique; the first node gets the prefix reader_float_conv_0
            // and the tensors reader_float_conv_0_f0 to _f3.
            val id = optimized++
            val prefix = "reader_float_conv_$id"
            val out = java.io.ByteArrayOutputStream()
            (0..3).forEach { index ->
                bytes(out, 1, node("Cast", listOf(inputs[index]), "${prefix}_f$index", "${prefix}_cast$index", cast = 1))
            }
            // Subtracting the zero points lets a float Conv reuse the original attributes. The
            // weights are subtracted with their axes reversed, so a per-output-channel zero point
            // lines up with the output channel axis.
            bytes(out, 1, node("Sub", listOf("${prefix}_f0", "${prefix}_f2"), "${prefix}_x", "${prefix}_center_x"))
            bytes(out, 1, node("Transpose", listOf("${prefix}_f1"), "${prefix}_wt", "${prefix}_transpose_w"))
            bytes(out, 1, node("Sub", listOf("${prefix}_wt", "${prefix}_f3"), "${prefix}_wt_centered", "${prefix}_center_w"))
            bytes(out, 1, node("Transpose", listOf("${prefix}_wt_centered"), "${prefix}_w", "${prefix}_restore_w"))
            // Each attribute field is copied whole, tag included, so the float Conv keeps the
            // original convolution settings.
            bytes(out, 1, node("Conv", listOf("${prefix}_x", "${prefix}_w"), "${prefix}_conv", "${prefix}_conv",
                sections.filter { it.number == 5 }.map { data.copyOfRange(it.start, it.end) }))
            // Writing to the original output name lets downstream nodes keep reading the same
            // tensor.
            bytes(out, 1, node("Cast", listOf("${prefix}_conv"), outputs.first(), "${prefix}_integer_output", cast = 6))
            replacements[graphNode.start] = out.toByteArray()
        }
        if (optimized == 0) {
            throw IllegalArgumentException("No compatible integer convolutions.")
        }
        // Graph length after swapping each replaced field for its new bytes
        val graphSize = (graphField.end - graphField.payload) +
                graph.sumOf { (replacements[it.start]?.size ?: (it.end - it.start)) - (it.end - it.start) }
        target.outputStream().buffered().use { out ->
            modelFields.forEach { model ->
                if (model === graphField) {
                    // Tag of field 7 (graph) with length-delimited wire type
                    writeVarint(out, 0x3a)
                    // The length is re-encoded, so its varint may take more bytes than the
                    // original prefix.
                    writeVarint(out, graphSize.toLong())
                    // Graph fields are written in their original order, and an unchanged field is
                    // copied with its tag.
                    graph.forEach { field ->
                        replacements[field.start]?.let(out::write)
                            ?: out.write(data, field.start, field.end - field.start)
                    }
                } else out.write(data, model.start, model.end - model.start)
            }
        }
        return optimized
    }
}
