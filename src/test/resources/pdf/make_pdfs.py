#!/usr/bin/env python3
"""Writes the test PDFs beside this script: plain PDF 1.4, Helvetica text, uncompressed streams.

columns.pdf: page 1 in two columns (river words left, mountain words right) under a heading,
page 2 in one column.
outline.pdf: three pages of one-column text, an outline (two chapters, the first with a section)
and the document title "Field Guide to Rivers" in its information dictionary.
"""
import os

WORDS = ("river water flows past stone banks and reeds while herons wait in the shallows "
         "for small fish that drift along the slow current near the old mill bridge").split()
HILLS = ("mountain paths climb through pine forest toward high meadows where goats graze "
         "beside cold lakes under grey cliffs and drifting cloud").split()


def lines(count, width, seed, vocabulary=WORDS):
    """Lines of about `width` characters cut from a word list, starting at word `seed`."""
    out, words, index = [], [], seed
    while len(out) < count:
        word = vocabulary[index % len(vocabulary)]
        index += 1
        if len(" ".join(words + [word])) > width:
            out.append(" ".join(words))
            words = []
        words.append(word)
    return out


def text(x, y, value, size=10):
    value = value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    return f"BT /F1 {size} Tf {x} {y} Td ({value}) Tj ET"


def write(name, pages, outline=None, title=None):
    """pages: lists of content operators; outline: [(title, page index, [(title, page index)])]."""
    objects = {1: None, 2: None, 3: "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"}
    page_ids = []
    next_id = 4
    for content in pages:
        stream = "\n".join(content).encode("latin-1")
        objects[next_id] = b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream"
        objects[next_id + 1] = (f"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] "
                                f"/Resources << /Font << /F1 3 0 R >> >> /Contents {next_id} 0 R >>")
        page_ids.append(next_id + 1)
        next_id += 2
    catalog = "<< /Type /Catalog /Pages 2 0 R"
    if outline:
        root = next_id
        next_id += 1

        def items(entries, parent):
            nonlocal next_id
            ids = list(range(next_id, next_id + len(entries)))
            next_id += len(entries)
            for position, (label, page, children) in enumerate(entries):
                fields = [f"/Title ({label})", f"/Parent {parent} 0 R", f"/Dest [{page_ids[page]} 0 R /XYZ 0 792 0]"]
                if position > 0:
                    fields.append(f"/Prev {ids[position - 1]} 0 R")
                if position + 1 < len(ids):
                    fields.append(f"/Next {ids[position + 1]} 0 R")
                if children:
                    first, last = items(children, ids[position])
                    fields += [f"/First {first} 0 R", f"/Last {last} 0 R", f"/Count {len(children)}"]
                objects[ids[position]] = "<< " + " ".join(fields) + " >>"
            return ids[0], ids[-1]

        first, last = items(outline, root)
        objects[root] = f"<< /Type /Outlines /First {first} 0 R /Last {last} 0 R /Count {len(outline)} >>"
        catalog += f" /Outlines {root} 0 R /PageMode /UseOutlines"
    objects[1] = catalog + " >>"
    objects[2] = f"<< /Type /Pages /Kids [{' '.join(f'{p} 0 R' for p in page_ids)}] /Count {len(page_ids)} >>"
    info = None
    if title:
        info = next_id
        objects[info] = f"<< /Title ({title}) /Producer (make_pdfs.py) >>"
    data = bytearray(b"%PDF-1.4\n")
    offsets = {}
    for number in sorted(objects):
        body = objects[number]
        offsets[number] = len(data)
        data += b"%d 0 obj\n" % number + (body if isinstance(body, bytes) else body.encode("latin-1")) + b"\nendobj\n"
    xref = len(data)
    data += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    for number in sorted(objects):
        data += b"%010d 00000 n \n" % offsets[number]
    trailer = f"trailer\n<< /Size {len(objects) + 1} /Root 1 0 R" + (f" /Info {info} 0 R" if info else "") + " >>\n"
    data += trailer.encode() + b"startxref\n%d\n%%%%EOF\n" % xref
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), name), "wb") as out:
        out.write(data)


def column_page():
    ops = [text(50, 740, "Two Columns of River Notes", 16)]
    left, right = lines(10, 46, 0), lines(10, 46, 0, HILLS)
    for row in range(10):
        y = 700 - row * 14
        ops.append(text(50, y, left[row]))
        ops.append(text(320, y, right[row]))
    return ops


def single_page(heading, seed, count=12):
    return [text(50, 740, heading, 16)] + [text(50, 710 - row * 14, value) for row, value in enumerate(lines(count, 90, seed))]


write("columns.pdf", [column_page(), single_page("A Single Column", 3)])
write(
    "outline.pdf",
    [single_page("Chapter One", 0), single_page("Section on Herons", 5), single_page("Chapter Two", 9)],
    outline=[("Chapter One", 0, [("Herons", 1, [])]), ("Chapter Two", 2, [])],
    title="Field Guide to Rivers",
)
