#!/usr/bin/env python3
# Stand-in for the city content server's data: builds a sample Kragujevac city database
# (MBTiles tiles + metadata, plus the app's poi/resources/routes/info/poi_info tables).
# Usage: build_city.py OUTDIR  ->  OUTDIR/en/kg.sqlite, OUTDIR/sr/kg.sqlite
import io, math, os, sqlite3, struct, sys, wave, zlib

WEST, SOUTH, EAST, NORTH = 20.88, 43.99, 20.95, 44.04
CENTER = (20.9175, 44.0135)
ZOOMS = (13, 14, 15, 16, 17)
VERSION = "1"

SCHEMA = """
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE metadata (name TEXT, value TEXT);
CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);
CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);
CREATE TABLE poi (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, latitude REAL, longitude REAL, altitude REAL);
CREATE TABLE resources (_id INTEGER PRIMARY KEY, poi_id INTEGER, type INTEGER, priority INTEGER, data BLOB);
CREATE TABLE routes (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, coordinates TEXT, pois TEXT);
CREATE TABLE info (_id INTEGER PRIMARY KEY, title TEXT, description TEXT);
CREATE TABLE poi_info (_id INTEGER PRIMARY KEY, poi_id INTEGER, text TEXT);
"""

# id: (lat, lon, altitude, photo colours, audio tone Hz or None, en (name, desc), sr (name, desc))
PLACES = {
	1: (44.0139, 20.9171, 185, [(176, 120, 70), (150, 100, 60)], 440,
		("Amidža's Residence", "<p>The only preserved building of Prince Miloš's court, built in 1819.</p>"),
		("Amidžin konak", "<p>Jedina sačuvana zgrada dvora kneza Miloša, podignuta 1819. godine.</p>")),
	2: (44.0144, 20.9162, 186, [(230, 220, 200), (200, 190, 170)], 523,
		("Old Church", "<p>Church of the Descent of the Holy Spirit, built in 1818.</p>"),
		("Stara crkva", "<p>Crkva Silaska Svetog Duha, sagrađena 1818. godine.</p>")),
	3: (44.0127, 20.9193, 184, [(160, 30, 40)], None,
		("Prince-Serbian Theatre", "<p>The first theatre in Serbia, founded in 1835.</p>"),
		("Knjaževsko-srpski teatar", "<p>Prvo pozorište u Srbiji, osnovano 1835. godine.</p>")),
	4: (44.0160, 20.9130, 190, [], None,
		("First Kragujevac Gymnasium", "<p>A grammar school founded in 1833.</p>"),
		("Prva kragujevačka gimnazija", "<p>Gimnazija osnovana 1833. godine.</p>")),
	5: (44.0240, 20.8945, 205, [(60, 120, 60), (90, 140, 80)], 330,
		("Šumarice Memorial Park", "<p>A memorial park to the victims of October 1941.</p>"),
		("Spomen-park Šumarice", "<p>Spomen-park žrtvama streljanja u oktobru 1941.</p>")),
}
# id: (pois, [(lat, lon), ...], en (name, desc), sr (name, desc))
ROUTES = {
	1: ("1,2,3,4", [(44.0127, 20.9193), (44.0134, 20.9180), (44.0139, 20.9171), (44.0144, 20.9162),
		(44.0152, 20.9147), (44.0160, 20.9130)],
		("Old town walk", "From the theatre past the court to the gymnasium."),
		("Šetnja starim gradom", "Od teatra pored dvora do gimnazije.")),
	2: ("4,5", [(44.0160, 20.9130), (44.0185, 20.9080), (44.0210, 20.9010), (44.0240, 20.8945)],
		("Path of remembrance", "From the gymnasium to the Šumarice memorial park."),
		("Staza sećanja", "Od gimnazije do Spomen-parka Šumarice.")),
}
TRIVIA = {"en": [(1, "The residence is one of the oldest buildings in the city."),
		(2, "The church was built during the rule of Prince Miloš."),
		(5, "The memorial park lies on the western edge of the city.")],
	"sr": [(1, "Konak je jedna od najstarijih zgrada u gradu."),
		(2, "Crkva je sagrađena za vreme vladavine kneza Miloša."),
		(5, "Spomen-park se nalazi na zapadnom obodu grada.")]}
INFO = {"en": [("Tourist information", "The tourist office is in the city centre."), ("Emergency", "Police 192, fire 193, ambulance 194.")],
	"sr": [("Turističke informacije", "Turistička organizacija je u centru grada."), ("Hitni brojevi", "Policija 192, vatrogasci 193, hitna pomoć 194.")]}
META = {"en": ("Kragujevac", "Sample city data for Kragujevac (stand-in server)."),
	"sr": ("Kragujevac", "Probni podaci za Kragujevac (zamenski server).")}


def png(w, h, rgb):
	chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
	raw = (b"\0" + bytes(rgb) * w) * h
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav(freq, seconds=1.0, rate=8000):
	buf = io.BytesIO()
	with wave.open(buf, "wb") as w:
		w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
		w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
			for i in range(int(rate * seconds))))
	return buf.getvalue()


def tile_xy(lon, lat, z):
	n = 1 << z
	r = math.radians(lat)
	return int((lon + 180) / 360 * n), int((1 - math.log(math.tan(r) + 1 / math.cos(r)) / math.pi) / 2 * n)


def build(path, lang):
	if os.path.exists(path):
		os.remove(path)
	db = sqlite3.connect(path)
	db.executescript(SCHEMA)
	db.execute("PRAGMA user_version = 1")
	db.execute("INSERT INTO android_metadata VALUES (?)", ("en_US" if lang == "en" else "sr_RS",))
	name, about = META[lang]
	db.executemany("INSERT INTO metadata VALUES (?, ?)", [("name", name), ("format", "png"),
		("bounds", "%s,%s,%s,%s" % (WEST, SOUTH, EAST, NORTH)), ("center", "%s,%s" % CENTER),
		("minzoom", str(ZOOMS[0])), ("maxzoom", str(ZOOMS[-1])), ("version", VERSION), ("language", lang), ("about", about)])
	for z in ZOOMS:
		(x0, y0), (x1, y1) = tile_xy(WEST, NORTH, z), tile_xy(EAST, SOUTH, z)
		light, dark = png(256, 256, (238, 234, 222)), png(256, 256, (222, 228, 214))
		for x in range(x0, x1 + 1):
			for y in range(y0, y1 + 1):
				# MBTiles rows count from the south (TMS), so the XYZ row is flipped.
				db.execute("INSERT INTO tiles VALUES (?, ?, ?, ?)", (z, x, (1 << z) - 1 - y, light if (x + y) % 2 else dark))
	li = 5 if lang == "en" else 6
	for pid, p in PLACES.items():
		db.execute("INSERT INTO poi VALUES (?, ?, ?, ?, ?, ?)", (pid, p[li][0], p[li][1], p[0], p[1], p[2]))
		for prio, colour in enumerate(p[3], 1):
			db.execute("INSERT INTO resources (poi_id, type, priority, data) VALUES (?, 0, ?, ?)", (pid, prio, png(160, 120, colour)))
		if p[4]:
			db.execute("INSERT INTO resources (poi_id, type, priority, data) VALUES (?, 1, 0, ?)", (pid, wav(p[4] * (1 if lang == "en" else 1.5))))
	for rid, r in ROUTES.items():
		n, d = r[2] if lang == "en" else r[3]
		db.execute("INSERT INTO routes VALUES (?, ?, ?, ?, ?)", (rid, n, d, " ".join("%s,%s,0" % (lon, lat) for lat, lon in r[1]), r[0]))
	db.executemany("INSERT INTO info (title, description) VALUES (?, ?)", INFO[lang])
	db.executemany("INSERT INTO poi_info (poi_id, text) VALUES (?, ?)", TRIVIA[lang])
	db.commit()
	db.close()


if __name__ == "__main__":
	if len(sys.argv) != 2:
		sys.exit("usage: build_city.py OUTDIR")
	for lang in ("en", "sr"):
		os.makedirs(os.path.join(sys.argv[1], lang), exist_ok=True)
		build(os.path.join(sys.argv[1], lang, "kg.sqlite"), lang)
		print(os.path.join(sys.argv[1], lang, "kg.sqlite"))
