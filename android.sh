#!/bin/sh
# Run by Maven in generate-sources: unpacks the aars that it copied to target/aars, makes R with
# Debian's aapt from the manifest, src/main/res and the aars' res, and writes Robolectric's config.
set -e
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=""
pkgs=""
for scope in main test; do
    out="$T/classes"
    [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T"/aars/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir="$T/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        # only the classes, libs, manifest and res: FFmpegAndroid's assets are Android-only binaries
        unzip -q -o "$aar" $(unzip -Z1 "$aar" | grep -E '^(classes\.jar|AndroidManifest\.xml|libs/.*\.jar|res/.*[^/])$') -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ -d "$dir/res" ]; then
            res="$res -S $dir/res"
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "${pkgs#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
