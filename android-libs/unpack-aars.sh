#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy-dependencies put in <module>/target/aar: their classes go
# into target/classes. With framework-res.apk given, also their resources: Debian's aapt makes the
# R classes of every library package and of the app, and one resource package that Robolectric
# reads through com/android/tools/test_config.properties.
set -euo pipefail
mod=$(cd "$1" && pwd)
framework=${2:-}
app=$(cd "$mod/.." && pwd)/src/main
t=$mod/target
rm -rf "$t/unpacked" "$t/gen"
mkdir -p "$t/unpacked" "$t/gen" "$t/classes"
pkgs=()
res=()
[ -d "$app/res" ] && res+=(-S "$app/res")
for aar in "$t"/aar/*.aar; do
  d=$t/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -n "$framework" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
[ -n "$framework" ] || exit 0
# Debian's aapt is older than these AARs.
find "$t/unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>||g' {} +
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$t/gen" -M "$app/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  --auto-add-overlay --extra-packages "$extra" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_custom_package=com.example
PROPS
