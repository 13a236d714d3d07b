#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs Maven copied, puts their
# classes on the class paths, links their res with the app's by Debian's aapt (R classes for the app
# and each library package, and the resource apk that Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # aar, classes folder
  local d=$T/aar/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
  done
  return 0
}

res=() packages=()
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  d=$T/aar/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # Forms Debian's aapt (version 1) rejects: <id name=""/> in values, format= on android: attributes
  # of a declare-styleable, forward @id/ references in two material layouts.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  for f in material_clock_period_toggle material_timepicker_dialog; do
    [ -f "$d/res/layout/$f.xml" ] && sed -i 's#"@id/#"@+id/#g' "$d/res/layout/$f.xml"
  done
  res+=(-S "$d/res")
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/app.ap_"
echo "android_resource_apk=$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
