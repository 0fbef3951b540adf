#!/usr/bin/env python3
# Stand-in for the GIS data publisher: writes the stop, beacon and link data that GisProvider
# reads (src/main/assets/gis_stops.bin, gis_beacons.bin, gis_links.bin, gis_version.txt) from the
# table munich.txt.  Usage: python3 stubs/gisdata/make_gisdata.py
#
# Tile file layout read by gisprovider/TiledSource.kt (little-endian): u8 format, i32 numFolders,
# numFolders x 16 B folder records (box as i16 xmin, xmax, ymin, ymax in units of 100 km, i32 table
# offset, i32 table length), then each folder's leaf table (16 B records, box in units of 10 km,
# i32 data offset, i32 data length), then the leaf data: UTF-8 lines, one record a line (the
# parsers in gisprovider/*/ describe them). Coordinates are spherical Mercator (MRCV) metres.
import math, os, struct

R = 6378137.0
here = os.path.dirname(os.path.abspath(__file__))
assets = os.path.join(here, '..', '..', 'src', 'main', 'assets')


def mrcv(lat, lon):
    return (R * math.radians(lon), R * math.log(math.tan(math.pi / 4 + math.radians(lat) / 2)))


def box(points, unit):
    xs, ys = [p[0] for p in points], [p[1] for p in points]
    return (math.floor(min(xs) / unit), math.ceil(max(xs) / unit), math.floor(min(ys) / unit), math.ceil(max(ys) / unit))


def tiles(records):
    """records: (text, points); grouped into 10 km leaves inside 100 km folders by their first point."""
    folders = {}
    for text, points in records:
        x, y = points[0]
        leaves = folders.setdefault((x // 100000, y // 100000), {})
        leaves.setdefault((x // 10000, y // 10000), []).append((text, points))
    out = bytearray(struct.pack('<Bi', 1, len(folders)))
    tables, blobs = bytearray(), bytearray()
    table_start = len(out) + 16 * len(folders)
    table_end = table_start + 16 * sum(len(l) for l in folders.values())
    for leaves in folders.values():
        all_points = [p for l in leaves.values() for _, ps in l for p in ps]
        out += struct.pack('<4hii', *box(all_points, 100000), table_start + len(tables), 16 * len(leaves))
        for items in leaves.values():
            data = ''.join(text for text, _ in items).encode('utf-8')
            tables += struct.pack('<4hii', *box([p for _, ps in items for p in ps], 10000), table_end + len(blobs), len(data))
            blobs += data
    return bytes(out + tables + blobs)


stops, areas, beacons, links, version = [], {}, [], [], ''
for line in open(os.path.join(here, 'munich.txt'), encoding='utf-8'):
    f = line.strip().split(';')
    if f[0] == 'version':
        version = f[1]
    elif f[0] == 'stop':
        x, y = mrcv(float(f[5]), float(f[6]))
        stops.append(['S;%s;%s;%s;%s;%.2f;%.2f;%s\n' % (f[1], f[2], f[3], f[4], x, y, f[7]), [(x, y)], f[1]])
    elif f[0] == 'area':
        x, y = mrcv(float(f[4]), float(f[5]))
        stops[-1][0] += 'A;%s;%s;%s;%.2f;%.2f\n' % (f[1], f[2], f[3], x, y)
        stops[-1][1].append((x, y))
        areas[f[1]] = (x, y, f[3])
    elif f[0] == 'beacon':
        x, y, level = areas[f[4]]
        beacons.append(('%s;%s;%s;%s;%.2f;%.2f;%s\n' % (f[1], f[2], f[3], f[4], x, y, level), [(x, y)]))
    elif f[0] == 'link':
        (ax, ay), (bx, by) = [next(s[1][0] for s in stops if s[2] == i) for i in f[1:3]]
        # 20 m either side, measured in true metres (MRCV is stretched by 1 / cos(lat))
        length, half = math.hypot(bx - ax, by - ay), 20 / math.cos(math.atan(math.sinh(ay / R)))
        nx, ny = -(by - ay) / length * half, (bx - ax) / length * half
        ring = [(ax + nx, ay + ny), (bx + nx, by + ny), (bx - nx, by - ny), (ax - nx, ay - ny), (ax + nx, ay + ny)]
        links.append(('L\nA;' + ';'.join('%.2f,%.2f' % p for p in ring) + '\n', ring))

for name, data in (('gis_stops.bin', tiles([(s[0], s[1]) for s in stops])),
                   ('gis_beacons.bin', tiles(beacons)), ('gis_links.bin', tiles(links))):
    with open(os.path.join(assets, name), 'wb') as out:
        out.write(data)
with open(os.path.join(assets, 'gis_version.txt'), 'w') as out:
    out.write(version + '\n')
print('%d stops, %d beacons, %d links, version %s' % (len(stops), len(beacons), len(links), version))
