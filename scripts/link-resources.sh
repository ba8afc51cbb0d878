#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and links the app's resources with aapt:
# R.java into target/generated-sources/r, the resource apk into target/resources.ap_,
# and Robolectric's test_config.properties into target/test-classes.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-unpacked"
res_args=()
packages=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$t/aar-unpacked/$name"
    dest="$t/classes"
    case "$aar" in "$t"/aar-test/*) [ -e "$t/aar/$name.aar" ] && continue; dest="$t/test-classes";; esac
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
    [ "$dest" = "$t/classes" ] || continue
    [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ] && res_args+=(-S "$out/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$extra"
{
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$t/resources.ap_"
    [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
    echo "android_custom_package=com.mivorio.dev137436.app221868"
} > "$t/test-classes/com/android/tools/test_config.properties"
