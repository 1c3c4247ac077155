"""OCR of the stacked text regions that the readers write to result.png.

Usage: python3 runocr.py ja|en IMAGE

Prints one line, the list of words found:
[([[x1, y1], [x2, y2], [x3, y3], [x4, y4]], 'text', confidence), ...]
corners clockwise from top left, confidence 0..1, the form Reader.interpretOutput splits.
Tesseract does the reading (jpn+eng for ja, eng for en) in its sparse-text mode, since
the image is a stack of small separate regions. netpbm's pngtopnm drops the alpha channel
first: the readers blank all but the text to transparent, which must reach Tesseract as black.
"""
import subprocess
import sys

LANGUAGES = {"ja": "jpn+eng", "en": "eng"}


def words(language, image):
    picture = subprocess.run(["pngtopnm", image], capture_output=True, check=True).stdout
    tsv = subprocess.run(["tesseract", "stdin", "stdout", "-l", LANGUAGES[language], "--psm", "11", "tsv"],
                         input=picture, capture_output=True, check=True).stdout.decode("utf-8")
    found = []
    for row in tsv.splitlines()[1:]:
        fields = row.split("\t")
        if len(fields) < 12 or not fields[11].strip() or float(fields[10]) < 0:
            continue
        left, top, width, height = (int(v) for v in fields[6:10])
        right, bottom = left + width, top + height
        found.append(([[left, top], [right, top], [right, bottom], [left, bottom]], fields[11], float(fields[10]) / 100))
    return found


if __name__ == "__main__":
    print(words(sys.argv[1], sys.argv[2]))
