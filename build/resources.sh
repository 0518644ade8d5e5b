#!/bin/sh
# Maven puts no aar on a class path: this unpacks the aars that the build copied to target/aars,
# puts their classes on the class path (Robolectric's own onto the test class path), and has aapt
# build R and the resource apk from the app's res and theirs, for Robolectric to load.
set -e
base=$(pwd)
t=$base/target
rm -rf "$t/aars/unpacked"
mkdir -p "$t/classes" "$t/test-libs" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res="" pkgs=""
for aar in $(find "$t/aars" -name '*.aar' | sort); do
    d=$t/aars/unpacked/$(echo "${aar#$t/aars/}" | tr / _)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    case "$aar" in */androidx/test/*) classes=$t/test-libs ;; *) classes=$t/classes ;; esac
    (cd "$classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="${pkgs:+$pkgs:}$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
    --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=be.daltevik.quadribel
PROPS
