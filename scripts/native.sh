#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): compiles the app's native image routines
# (src/main/cpp/glo3d.cpp, the natives of utils/ImageProcessing) against Debian's OpenCV into
# target/native/libglo3d.so, which the tests load through -Djava.library.path=target/native.
# Needs g++ and libopencv-{core,imgproc,imgcodecs,videoio}-dev (libopencv-dev also does, and adds
# opencv4.pc for pkg-config). Does nothing when the library is newer than the source.
set -euo pipefail
cd "$(dirname "$0")/.."
SRC=src/main/cpp/glo3d.cpp
OUT=target/native/libglo3d.so
[ "$OUT" -nt "$SRC" ] && exit 0

JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
if pkg-config --exists opencv4 2>/dev/null; then
    CV_CFLAGS=$(pkg-config --cflags opencv4)
    CV_LIBDIR=$(pkg-config --libs-only-L opencv4)
else
    CV_CFLAGS=-I/usr/include/opencv4
    CV_LIBDIR=
fi
mkdir -p "$(dirname "$OUT")"
# shellcheck disable=SC2086
g++ -std=c++17 -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" $CV_CFLAGS "$SRC" -o "$OUT.tmp" \
    $CV_LIBDIR -lopencv_videoio -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
mv "$OUT.tmp" "$OUT"
