#!/usr/bin/env bash
# Build-time Android glue for Maven: AAR classes, aapt resources, R classes, Robolectric config.
# Usage: android-res.sh <basedir> <target dir> [extra R packages, colon-separated]
set -euo pipefail
B=$1; T=$2; EXTRA=${3:-}
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
for f in "$T"/aars/*.aar; do n=$(basename "$f" .aar); mkdir -p "$T/aar/$n"; unzip -qo "$f" -d "$T/aar/$n"; done
mkdir -p "$T/aar-classes" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
S=(-S "$B/src/main/res"); PKGS=()
for d in "$T"/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/aar-classes"; done
  [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && S+=(-S "${d}res")
  [ -s "$d"R.txt ] && PKGS+=("$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | head -1 | cut -d'"' -f2)")
done
EXTRA_PKGS=$( (printf '%s\n' "${PKGS[@]}"; tr ':' '\n' <<<"$EXTRA") | grep -v "^$APP_PKG\$" | grep . | sort -u | paste -sd: )
A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${S[@]}" "${A[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA_PKGS" -F "$T/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=$APP_PKG
PROPS
