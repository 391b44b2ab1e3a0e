#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars: their classes (classes.jar and
# libs/*.jar) into $1/classes, so that this module's jar carries them; their res/ compiled by
# aapt2 into $1/res-zips/<aar>.zip, and the package of each AAR that has resources in
# $1/aar-packages.txt, for the app module's aapt2 link (build/prepare.sh).
set -euo pipefail
out="$1"
stamp="$out/aars.stamp"
if [ -f "$stamp" ] && [ -z "$(find "$out/aars" -newer "$stamp" -name '*.aar')" ]; then exit 0; fi
rm -rf "$out/aar-unpacked" "$out/res-zips"
mkdir -p "$out/classes" "$out/aar-unpacked" "$out/res-zips"
: > "$out/aar-packages.txt"
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/res-zips/$name.zip"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$out/aar-packages.txt"
  fi
done
touch "$stamp"
