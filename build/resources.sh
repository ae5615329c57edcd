#!/usr/bin/env bash
# Does what the Android Gradle plugin would for this Maven build, with Debian's aapt:
# puts each AAR's classes.jar on the class path (unpacked into target/classes, the tests' into
# target/test-classes), merges the app's assets with Capacitor's native bridge, packs the manifest,
# the app's, Capacitor's and the AARs' resources into target/resources.ap_ for Robolectric, and
# writes the R classes of Capacitor and of each AAR package.
# Usage: resources.sh TARGET_DIR CAPACITOR_MAIN_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 capacitor=$2 framework=$3
cd "$(dirname "$0")/.."

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r src/main/assets/. "$target/assets/"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -q "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ]; then
    # aapt1 reads an id declared as <item type="id" name="x"/>, not as <id name="x"/>.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  fi
done
for file in "$target"/test-aars/*.aar; do
  unzip -p "$file" classes.jar > "$target/test-aars/classes.jar"
  unzip -qo "$target/test-aars/classes.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$target/assets" -I "$framework" -F "$target/resources.ap_" \
  -J "$target/generated-sources/r" --extra-packages "$packages"
