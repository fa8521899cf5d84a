#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: unpacks the AARs that
# maven-dependency-plugin copied into target/aars (their classes into target/classes), compiles and
# links their resources with Capacitor's (aapt2), writes each library's R class and the resource APK, with
# Capacitor's assets and the test app's, and points Robolectric at them with com/android/tools/test_config.properties.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/flat" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/flat" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"

packages=com.getcapacitor.android
overlays=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
    overlays+=(-R "$t/flat/$name.zip")
  fi
done
aapt2 compile --dir "$cap/res" -o "$t/flat/capacitor.zip"
cp -r "$cap/assets/." src/test/assets/. "$t/assets/"

aapt2 link -I "$t/android-framework.jar" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --extra-packages "$packages" "${overlays[@]}" -R "$t/flat/capacitor.zip" \
  -A "$t/assets" --java "$t/generated-sources/r" -o "$t/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.solverex.geoguard
PROPS
