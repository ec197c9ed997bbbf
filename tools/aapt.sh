#!/bin/bash
# Unpacks the AAR dependencies and runs Debian's aapt over the app's and their resources.
# Called by Maven (generate-sources) with a file that lists the AARs as $1, target/ as $2 and the project folder as $3.
# Writes R.java for the app and every library package, target/resources.ap_, and
# puts the AARs' classes into target/classes, since Maven puts no AAR on a class path.
set -e
CP="$(cat "$1")"; T="$2"; B="$3"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
RES=(); PKGS=()
for f in $(echo "$CP" | tr ':' '\n' | grep '\.aar$' | sort -u); do
  d="$T/aar/$(echo "$f" | md5sum | cut -c1-8)-$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$f"); fi
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  --auto-add-overlay --extra-packages "$EXTRA" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.vp.android.apps.search\n' \
  "$T/resources.ap_" "$B/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
