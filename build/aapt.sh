#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, links src/main/res with the support libraries' res/ through Debian's aapt into R classes and
# target/sprintdrive.ap_, and puts every unpacked AAR's classes.jar (and libs/*.jar) into
# target/classes, so that they stand on the compile and test class paths.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/aars"
res=() pkgs=()
for file in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$file" .aar)"
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done
for aar in "$target"/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res+=(-S "$aar"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/sprintdrive.ap_"
# The project keeps its own Manifest class; aapt's copy of it would be a duplicate.
rm -f "$target/generated-sources/r/com/lantetor/sprintdrive/Manifest.java"
