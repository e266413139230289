#!/usr/bin/env bash
# Compiles src/main/res with every AAR's res/ into one resource table with Debian's aapt:
# R for com.norrolor.patwari and for each library package, and the packed resources for Robolectric.
# Each AAR is unpacked beside itself; its classes go to target/classes (the tests' AARs: test-classes).
# Usage: build/aapt.sh <folder of the copied AARs: main/ and test/> <target folder>
set -euo pipefail
aars=$1
out=$2
res=(-S src/main/res)
packages=com.ixidev.gdpr
unpack() { # an AAR, the folder its classes go to
  rm -rf "${1%.aar}" && unzip -q -o "$1" -d "${1%.aar}"
  for jar in "${1%.aar}"/classes.jar "${1%.aar}"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
  done
}
for file in "$aars"/test/*.aar; do unpack "$file" "$out/test-classes"; done
for file in "$aars"/main/*.aar; do
  unpack "$file" "$out/classes"
  aar=${file%.aar}
  if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  packages="$packages:$package"
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$packages" -F "$out/resources.ap_"
