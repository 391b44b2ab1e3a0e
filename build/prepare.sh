#!/bin/bash
# Run by the app module at generate-sources, with the project root, the app's target dir and the
# libs module's target dir:
#  1. $2/src: a tree of links to the sources under src/main/java that are in the build, i.e. all
#     but those named in build/not-yet-built.txt (the list only shrinks);
#  2. aapt2: compiles src/main/res, links it and src/main/assets with every AAR's compiled res
#     against Debian's framework-res.apk into $2/resources.ap_, writing R for com.vestel.cloud and
#     each AAR package; and the id holders the code imports beside R (build/holders.py);
#  3. the test_config.properties that tells Robolectric where the app's resources are.
set -euo pipefail
root="$1"; out="$2"; libs="$3"
main="$root/src/main"

rm -rf "$out/src"; mkdir -p "$out/src"
( cd "$main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort ) > "$out/all-sources.txt"
grep -v '^\s*\(#\|$\)' "$root/build/not-yet-built.txt" | sort > "$out/excluded.txt" || true
comm -23 "$out/all-sources.txt" "$out/excluded.txt" | while read -r f; do
  mkdir -p "$out/src/$(dirname "$f")"
  ln -s "$main/java/$f" "$out/src/$f"
done

apk="$out/resources.ap_"
if [ ! -f "$apk" ] || [ -n "$(find "$main/res" "$main/assets" "$main/AndroidManifest.xml" "$libs/res-zips" -newer "$apk" 2>/dev/null | head -1)" ]; then
  rm -rf "$out/generated-sources/r" "$out/res.zip"; mkdir -p "$out/generated-sources/r"
  args=()
  for z in "$libs"/res-zips/*.zip; do args+=(-R "$z"); done
  if [ -d "$main/res" ]; then
    aapt2 compile --dir "$main/res" -o "$out/res.zip"
    args+=(-R "$out/res.zip")
  fi
  aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$main/AndroidManifest.xml" \
    -A "$main/assets" "${args[@]}" --auto-add-overlay --java "$out/generated-sources/r" \
    --extra-packages "$(sort -u "$libs/aar-packages.txt" | paste -sd:):com.evsatro.evsatro" -o "$apk"
  python3 "$root/build/holders.py" "$out/generated-sources/r"
fi

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.vestel.cloud
PROPS
