"""Moves the colour type to type id 1 in an apk's resources.arsc, as R.java has it.

aapt keeps type 1 for attr and aborts when public.xml gives it to colour, so colour is
linked on a spare type id and moved here: the two types swap their names in the type
string pool, their typeSpec/type chunks and the references into colour are renumbered."""
import re
import struct
import sys
import zipfile

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(info, z.read(info)) for info in z.infolist()]
arsc = bytearray(next(data for info, data in entries if info.filename == 'resources.arsc'))

pkg = struct.unpack_from('<H', arsc, 2)[0]  # table header size: the global string pool follows
pkg += struct.unpack_from('<I', arsc, pkg + 4)[0]
type_strings = pkg + struct.unpack_from('<I', arsc, pkg + 268)[0]
key_strings = pkg + struct.unpack_from('<I', arsc, pkg + 276)[0]
count = struct.unpack_from('<I', arsc, type_strings + 8)[0]
offsets = type_strings + struct.unpack_from('<H', arsc, type_strings + 2)[0]
names = []
for i in range(count):
    at = type_strings + struct.unpack_from('<I', arsc, type_strings + 20)[0] \
        + struct.unpack_from('<I', arsc, offsets + 4 * i)[0]
    names.append(arsc[at + 2:at + 2 + arsc[at + 1]].decode())  # UTF-8 pool: lengths, then bytes
color = names.index('color') + 1
a, b = offsets, offsets + 4 * (color - 1)
arsc[a:a + 4], arsc[b:b + 4] = arsc[b:b + 4], arsc[a:a + 4]

chunk = key_strings + struct.unpack_from('<I', arsc, key_strings + 4)[0]
while chunk < len(arsc):
    kind, _, size = struct.unpack_from('<HHI', arsc, chunk)
    if kind in (0x0201, 0x0202) and arsc[chunk + 8] in (1, color):
        arsc[chunk + 8] = color + 1 - arsc[chunk + 8]
    chunk += size
# Res_value references (size 8, TYPE_REFERENCE) into the colour type.
arsc = re.sub(rb'\x08\x00\x00\x01(..)' + bytes([color, 0x7f]),
              lambda m: m.group(0)[:6] + b'\x01\x7f', bytes(arsc), flags=re.S)

with zipfile.ZipFile(apk, 'w') as z:
    for info, data in entries:
        z.writestr(info, arsc if info.filename == 'resources.arsc' else data)
