#!/bin/bash
# Builds the Android resources of the app into <builddir>/app.apk with Debian's aapt2, keeping
# every resource id exactly as src/main/java/com/belnovio/scd/R.java declares it, and writes the
# Robolectric test config that points at that apk.
#
# Usage (Maven, generate-resources, from the project root): bash build/resources.sh <builddir>
#
# Steps:
#   1. R.java -> <builddir>/resources/stable-ids.txt ("com.belnovio.scd:type/name = 0x7f......").
#   2. aapt2 compile --dir src/main/res -> <builddir>/resources/res-compiled.zip.
#   3. aapt2 link --stable-ids (no --java: R.java in the sources stays the only R)
#      -> <builddir>/app.apk.
#   4. Every id of R.java must be in the apk (aapt2 dump resources) with the same value, else
#      the build fails and the apk is removed.
#   5. <builddir>/test-classes/com/android/tools/test_config.properties.
# Nothing is redone when no input is newer than the apk and the config exists.
set -euo pipefail

AAPT2=${AAPT2:-/usr/bin/aapt2}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
PKG=com.belnovio.scd

if [ $# -lt 1 ] || [ -z "$1" ]; then
	echo "usage: bash build/resources.sh <builddir>" >&2
	exit 2
fi

ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
cd "$ROOT"
mkdir -p "$1"
OUT=$(cd "$1" && pwd)
WORK="$OUT/resources"
RES="$ROOT/src/main/res"
MANIFEST="$ROOT/src/main/AndroidManifest.xml"
RJAVA="$ROOT/src/main/java/com/belnovio/scd/R.java"
APK="$OUT/app.apk"
CONFIG_DIR="$OUT/test-classes/com/android/tools"
CONFIG="$CONFIG_DIR/test_config.properties"

fail() {
	echo "[resources] ERROR: $*" >&2
	exit 1
}

[ -x "$AAPT2" ] || fail "aapt2 not found at $AAPT2 (apt-get install aapt)"
[ -f "$FRAMEWORK" ] || fail "framework-res.apk not found at $FRAMEWORK (apt-get install android-framework-res)"
[ -d "$RES" ] || fail "missing resource folder $RES"
[ -f "$MANIFEST" ] || fail "missing manifest $MANIFEST"
[ -f "$RJAVA" ] || fail "missing $RJAVA"

write_config() {
	mkdir -p "$CONFIG_DIR"
	local tmp="$CONFIG.tmp"
	{
		echo "android_resource_apk=$APK"
		echo "android_merged_manifest=$MANIFEST"
		echo "android_custom_package=$PKG"
	} > "$tmp"
	mv -f "$tmp" "$CONFIG"
}

# Up to date: the apk, the config and the stamp of the last check exist and no input (resources,
# manifest, R.java, this script) is newer than that stamp. A deleted resource file changes its
# folder's mtime, which the find below also sees.
if [ -f "$APK" ] && [ -f "$CONFIG" ] && [ -f "$WORK/verified" ] \
	&& [ -z "$(find "$RES" "$MANIFEST" "$RJAVA" "${BASH_SOURCE[0]}" -newer "$WORK/verified" -print -quit)" ]; then
	# The config names absolute paths; rewrite it if the tree moved.
	grep -qxF "android_resource_apk=$APK" "$CONFIG" && grep -qxF "android_merged_manifest=$MANIFEST" "$CONFIG" \
		|| write_config
	echo "[resources] up to date: $APK"
	exit 0
fi

rm -rf "$WORK"
mkdir -p "$WORK"
rm -f "$APK"

# 1. Stable ids from R.java. Each "class <type>" line (whatever its brace layout: R.raw puts its
#    "{" on the next line) starts a type; each "int <name> = 0x..." line is an entry of it.
STABLE="$WORK/stable-ids.txt"
awk -v pkg="$PKG" '
	match($0, /class[ \t]+[A-Za-z_][A-Za-z0-9_]*/) {
		s = substr($0, RSTART, RLENGTH)
		sub(/^class[ \t]+/, "", s)
		if (s != "R") type = s
	}
	match($0, /int[ \t]+[A-Za-z_][A-Za-z0-9_]*[ \t]*=[ \t]*0x[0-9A-Fa-f]+/) {
		s = substr($0, RSTART, RLENGTH)
		sub(/^int[ \t]+/, "", s)
		n = split(s, kv, /[ \t]*=[ \t]*/)
		if (type == "") { print "entry before any type: " $0 > "/dev/stderr"; exit 3 }
		hex = tolower(substr(kv[2], 3))
		while (length(hex) < 8) hex = "0" hex
		printf "%s:%s/%s = 0x%s\n", pkg, type, kv[1], hex
	}
' "$RJAVA" | sort > "$STABLE" || fail "could not parse $RJAVA"
[ -s "$STABLE" ] || fail "no resource ids found in $RJAVA"
dups=$(awk '{print $3}' "$STABLE" | sort | uniq -d)
[ -z "$dups" ] || fail "R.java gives one id to several resources: $dups"

# 2. Compile every resource file.
"$AAPT2" compile --dir "$RES" -o "$WORK/res-compiled.zip" \
	|| fail "aapt2 compile failed (see the messages above; file names are under $RES)"

# 3. Link. No --java: R.java must not be generated or replaced.
"$AAPT2" link \
	-I "$FRAMEWORK" \
	--manifest "$MANIFEST" \
	--stable-ids "$STABLE" \
	--auto-add-overlay \
	-o "$APK" \
	"$WORK/res-compiled.zip" \
	|| fail "aapt2 link failed (see the messages above)"

# 4. Every id of R.java must come out unchanged. The ids are read back from the linked apk
#    (--emit-ids would also list stable ids of resources that do not exist).
"$AAPT2" dump resources "$APK" > "$WORK/dump.txt" || fail "aapt2 dump resources $APK failed"
awk -v pkg="$PKG" '$1 == "resource" && $2 ~ /^0x/ { print pkg ":" $3 " = " tolower($2) }' "$WORK/dump.txt" \
	| sort > "$WORK/linked-ids.txt"
awk '
	FNR == NR { got[$1] = $3; next }
	{
		if (!($1 in got)) { printf "  missing:  %s (R.java: %s)\n", $1, $3; bad++ }
		else if (tolower(got[$1]) != tolower($3)) { printf "  moved:    %s is %s, R.java says %s\n", $1, got[$1], $3; bad++ }
	}
	END { exit bad ? 1 : 0 }
'  "$WORK/linked-ids.txt" "$STABLE" > "$WORK/id-errors.txt" || {
	cat "$WORK/id-errors.txt" >&2
	rm -f "$APK"
	fail "$(wc -l < "$WORK/id-errors.txt") resource id(s) of R.java missing from or different in $APK"
}
extra=$(awk 'FNR == NR { want[$1] = 1; next } !($1 in want) { print "  " $1 " = " $3 }' "$STABLE" "$WORK/linked-ids.txt")
if [ -n "$extra" ]; then
	echo "[resources] note: resources not in R.java (usable from resources only, not from code):"
	echo "$extra"
fi

# 5. Robolectric reads this from the test class path.
write_config
touch "$WORK/verified"
echo "[resources] built $APK ($(wc -l < "$STABLE") ids as in R.java)"
