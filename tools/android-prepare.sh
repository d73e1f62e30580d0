#!/usr/bin/env bash
# What Maven can't do by itself for this Android build (run by exec-maven-plugin in generate-sources):
# 1. unpack each AAR's classes.jar (and libs/*.jar) onto the main or test class path;
# 2. link src/main/res with the AARs' resources through Debian's aapt (v1), generating the libraries'
#    R classes (the app's R is the committed src/main/java/com/raltaro/radio/R.java, pinned by
#    res/values/public.xml) and the resource APK;
# 3. write the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
base=${1:-$(pwd)}
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
unpacked=$t/aar-unpacked
gen=$t/generated-sources/aapt

if [ ! -f "$unpacked/.done" ]; then
  rm -rf "$unpacked"
  for scope in main test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    mkdir -p "$dest"
    for aar in "$t/aars/$scope"/*.aar; do
      u=$unpacked/$scope/$(basename "$aar" .aar)
      mkdir -p "$u"
      unzip -qo "$aar" -d "$u"
      for jar in "$u/classes.jar" "$u"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
      done
    done
    rm -f "$dest/module-info.class" "$dest/META-INF/MANIFEST.MF"
    rm -f "$dest"/META-INF/versions/*/module-info.class
  done
  # aapt v1 rejects aapt2's <id name="x"/> shorthand, and the API 29 framework has no android:lStar.
  find "$unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  find "$unpacked"/main/core-1.* -path '*/res/values/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
  touch "$unpacked/.done"
fi

# Libraries with resources (a non-empty R.txt): their packages get R classes, their res/ is linked.
res_args=(-S "$base/src/main/res")
packages=()
for u in "$unpacked"/main/*; do
  [ -s "$u/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -1)")
  [ -d "$u/res" ] && [ -n "$(ls -A "$u/res")" ] && res_args+=(-S "$u/res")
done
assets=$base/src/main/assets
mkdir -p "$assets" "$gen"
rm -rf "$gen"/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$assets" -I "$fw" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
rm -f "$gen/com/raltaro/radio/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.raltaro.radio
PROPS
