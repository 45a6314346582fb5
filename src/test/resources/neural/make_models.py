#!/usr/bin/env python3
"""Writes the tiny ONNX graphs the voice tests run (ModelProto bytes written by hand, opset 13).
Each graph has the input and output names its voice feeds and reads; the values are simple
arithmetic, not speech. Run from this folder: python3 make_models.py"""
import os
import struct

FLOAT, UINT8, INT8, INT32, INT64 = 1, 2, 3, 6, 7


def varint(n):
    out = b""
    while True:
        byte = n & 0x7F
        n >>= 7
        if n:
            out += bytes([byte | 0x80])
        else:
            return out + bytes([byte])


def field(number, value):
    if isinstance(value, int):
        return varint(number << 3) + varint(value)
    if isinstance(value, str):
        value = value.encode()
    return varint(number << 3 | 2) + varint(len(value)) + value


def tensor(name, dims, values, kind=FLOAT):
    body = b"".join(field(1, d) for d in dims) + field(2, kind) + field(8, name)
    raw = struct.pack("<%d%s" % (len(values), {FLOAT: "f", UINT8: "B", INT8: "b", INT64: "q"}[kind]), *values)
    return body + field(9, raw)


def value_info(name, kind, dims):
    shape = b"".join(field(1, field(2, d) if isinstance(d, str) else field(1, d)) for d in dims)
    return field(1, name) + field(2, field(1, field(1, kind) + field(2, shape)))


def node(op, inputs, outputs, **attributes):
    body = b"".join(field(1, i) for i in inputs) + b"".join(field(2, o) for o in outputs) + field(4, op)
    for key, value in attributes.items():  # integer attributes only
        body += field(5, field(1, key) + field(3, value) + field(20, 2))
    return body


def model(path, nodes, inputs, outputs, constants):
    graph = b"".join(field(1, n) for n in nodes) + field(2, "tiny")
    graph += b"".join(field(5, tensor(*c)) for c in constants)
    graph += b"".join(field(11, value_info(*i)) for i in inputs) + b"".join(field(12, value_info(*o)) for o in outputs)
    data = field(1, 7) + field(2, "make_models.py") + field(7, graph) + field(8, field(1, "") + field(2, 13))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as out:
        out.write(data)


# Supertonic: 0.05 s per character, a latent that shrinks each step, a vocoder that reads the latent as samples.
model("supertonic/duration_predictor.onnx",
      [node("ReduceSum", ["text_mask", "axes"], ["sum"], keepdims=0), node("Mul", ["sum", "rate"], ["duration"])],
      [("text_ids", INT64, [1, "T"]), ("style_dp", FLOAT, [1, 8, 16]), ("text_mask", FLOAT, [1, 1, "T"])],
      [("duration", FLOAT, [1])], [("axes", [2], [1, 2], INT64), ("rate", [], [0.05])])
model("supertonic/text_encoder.onnx", [node("Mul", ["text_mask", "half"], ["text_emb"])],
      [("text_ids", INT64, [1, "T"]), ("style_ttl", FLOAT, [1, 50, 256]), ("text_mask", FLOAT, [1, 1, "T"])],
      [("text_emb", FLOAT, [1, 1, "T"])], [("half", [], [0.5])])
model("supertonic/vector_estimator.onnx", [node("Mul", ["noisy_latent", "shrink"], ["denoised_latent"])],
      [("noisy_latent", FLOAT, [1, 144, "L"]), ("text_emb", FLOAT, [1, 1, "T"]), ("style_ttl", FLOAT, [1, 50, 256]),
       ("latent_mask", FLOAT, [1, 1, "L"]), ("text_mask", FLOAT, [1, 1, "T"]), ("current_step", FLOAT, [1]),
       ("total_step", FLOAT, [1])],
      [("denoised_latent", FLOAT, [1, 144, "L"])], [("shrink", [], [0.8])])
model("supertonic/vocoder.onnx", [node("Tanh", ["latent"], ["wave"]), node("Reshape", ["wave", "flat"], ["wav_tts"])],
      [("latent", FLOAT, [1, 144, "L"])], [("wav_tts", FLOAT, [1, "N"])], [("flat", [2], [1, -1], INT64)])

# Pocket French: the offset counts runs, and end of speech comes 8 runs after the voice prompt (231 positions).
model("pocket-french/flow_lm_main_int8.onnx",
      [node("Identity", ["cache_0"], ["out_cache_0"]), node("Add", ["offset_0", "one"], ["out_offset_0"]),
       node("Cast", ["out_offset_0"], ["position"], to=FLOAT), node("Sub", ["position", "speech_end"], ["eos_logit"]),
       node("Mul", ["position", "scale"], ["conditioning"])],
      [("cache_0", FLOAT, [2, 1, "P", 1, 4096]), ("offset_0", INT64, [1]), ("sequence", FLOAT, [1, "S", 32]),
       ("text_embeddings", FLOAT, [1, "N", "E"])],
      [("out_cache_0", FLOAT, [2, 1, "P", 1, 4096]), ("out_offset_0", INT64, [1]), ("eos_logit", FLOAT, [1]),
       ("conditioning", FLOAT, [1, 16])],
      [("one", [1], [1], INT64), ("speech_end", [], [239.0]), ("scale", [1, 16], [0.001] * 16)])
model("pocket-french/flow_lm_flow_int8.onnx", [node("Mul", ["x", "half"], ["velocity"])],
      [("c", FLOAT, [1, 16]), ("s", FLOAT, [1, 1]), ("t", FLOAT, [1, 1]), ("x", FLOAT, [1, 32])],
      [("velocity", FLOAT, [1, 32])], [("half", [], [-0.5])])
model("pocket-french/mimi_decoder_int8.onnx",
      [node("Tanh", ["latent"], ["wave"]), node("Reshape", ["wave", "flat"], ["audio"]),
       node("Identity", ["mimi_0"], ["out_mimi_0"])],
      [("mimi_0", FLOAT, [1, 4]), ("latent", FLOAT, [1, "F", 32])],
      [("audio", FLOAT, [1, 1, "A"]), ("out_mimi_0", FLOAT, [1, 4])], [("flat", [3], [1, 1, -1], INT64)])

# Kokoro's converter: an integer convolution with one weight zero point per output channel.
model("kokoro/conv_integer.onnx", [node("ConvInteger", ["x", "w", "x_zero", "w_zero"], ["y"])],
      [("x", UINT8, [1, 1, 5])], [("y", INT32, [1, 2, 3])],
      [("w", [2, 1, 3], [1, 2, 3, -1, 0, 4], INT8), ("x_zero", [], [10], UINT8), ("w_zero", [2], [1, -2], INT8)])
