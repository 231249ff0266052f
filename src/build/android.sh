#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies put in TARGET/aar,
# fetches the Cordova host's framework sources, and links src/main/res with Debian's aapt into
# R (package com.calvazo.mhbsdk and the AARs' packages) and the resource apk Robolectric reads.
set -euo pipefail
target=$1 cordova_version=$2
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    # the test runner's own AARs (androidx.test*) go on the test class path only
    case "${aar##*/}" in
        androidx.test*) classes=$target/test-classes ;;
        *) classes=$target/classes
           [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
done

# Cordova for Android: its framework classes are the plug-in's host
if [ ! -d "$target/cordova/src" ]; then
    mkdir -p "$target/cordova"
    (cd "$target/cordova" && npm pack --silent "cordova-android@$cordova_version" >/dev/null &&
        tar xzf "cordova-android-$cordova_version.tgz" package/framework/src &&
        mv package/framework/src src)
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
