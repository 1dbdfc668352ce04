#!/usr/bin/env python3
# Stand-in for the city content server: serves the sample city databases built by build_city.py
# and a version file per language on 127.0.0.1 (http://127.0.0.1:PORT/<lang>/kg.sqlite and
# /<lang>/version.txt, the URLs assets/data.txt names).
import argparse, functools, http.server, os, sqlite3, subprocess, sys

HERE = os.path.dirname(os.path.abspath(__file__))
LANGS = ("en", "sr")

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=8765)
ap.add_argument("--dir", default=os.path.join(HERE, "data"))
args = ap.parse_args()

if not all(os.path.exists(os.path.join(args.dir, l, "kg.sqlite")) for l in LANGS):
	subprocess.check_call([sys.executable, os.path.join(HERE, "build_city.py"), args.dir])
for l in LANGS:
	# The version file holds exactly the database's version, so the app's update check finds none.
	db = sqlite3.connect(os.path.join(args.dir, l, "kg.sqlite"))
	version = db.execute("SELECT value FROM metadata WHERE name = 'version'").fetchone()[0]
	db.close()
	with open(os.path.join(args.dir, l, "version.txt"), "w") as f:
		f.write(version)

# SimpleHTTPRequestHandler sends Content-Length for files; the app shows download progress from it.
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=args.dir)
server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler)
print("serving %s on http://127.0.0.1:%d/" % (args.dir, args.port), flush=True)
try:
	server.serve_forever()
except KeyboardInterrupt:
	pass
