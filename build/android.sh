#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes where javac and surefire look, and runs aapt over
# src/main/res plus every AAR's res/: it makes the R classes and the resource APK that Robolectric loads.
# Usage: build/android.sh TARGET_DIR
set -euo pipefail
target=$1; aars=$target/android-libs; gen=$target/generated-sources/r
for a in "$aars"/main/*.aar "$aars"/test/*.aar; do
  d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
for j in "$aars"/main/*/classes.jar; do unzip -qo "$j" -d "$target/classes" -x 'META-INF/*'; done
for j in "$aars"/test/*/classes.jar; do unzip -qo "$j" -d "$target/test-classes" -x 'META-INF/*'; done
res=(); packages=com.amazon.alexa.sdl.amazonalexaauto
for d in "$aars"/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
mkdir -p "$gen" src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lexus.lexusalexa
PROPS
# The voice-service stand-in adds its hosts here; the tests' JVM resolves host names from this file.
[ -f "$target/voice-service.hosts" ] || echo "127.0.0.1 localhost" > "$target/voice-service.hosts"
