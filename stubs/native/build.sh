#!/bin/bash
# Builds the stand-ins for the app's native libraries (see the .c files) into <builddir>/native:
# libffmpeg_v7neon.so, libanchor3jni_v7neon_16.so and libanchor3jnicpudetect.so.
# Usage (from the project root, as Maven calls it): bash stubs/native/build.sh <builddir>
set -e
src="$(cd "$(dirname "$0")" && pwd)"
out="${1:?usage: build.sh <builddir>}/native"
mkdir -p "$out"

JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
JNI="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
FFMPEG="$(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)"
CFLAGS="-std=gnu11 -O2 -Wall -fPIC -shared"

# Builds $1 from the C files $2 (a list) unless it is newer than them, the headers $3 and this
# script; the remaining arguments are compiler flags.
build() {
	local lib="$out/$1" srcs="$2" deps="$3"
	shift 3
	local stale=0 f
	for f in $srcs $deps "$src/build.sh"; do
		[ "$lib" -nt "$f" ] || stale=1
	done
	if [ "$stale" = 1 ]; then
		echo "native: building $lib"
		gcc $CFLAGS -o "$lib" $srcs "$@"
	fi
}

build libanchor3jnicpudetect.so "$src/cpudetect.c" "" $JNI
# --no-as-needed keeps the FFmpeg libraries as dependencies although this library barely calls them.
build libffmpeg_v7neon.so "$src/ffmpeg.c" "" -Wl,--no-as-needed $FFMPEG
build libanchor3jni_v7neon_16.so "$src/anchor3jni.c $src/srt.c" "$src/srt.h" $JNI $FFMPEG -lpthread -lm
