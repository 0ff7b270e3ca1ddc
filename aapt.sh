#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar,
# puts their classes in target/classes, links the app's and the libraries' resources and assets
# with Debian's aapt 1 into target/app.ap_, writes the app's R and a small R for each library
# package, and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
shopt -s nullglob
T=target U=target/aar-unpacked G=target/generated-sources/r
APP=se.caltetec.pyramidphoneedition
rm -rf "$U" "$G" "$T/assets"
mkdir -p "$U" "$G" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  d=$U/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name=…/>, format= on an android: attr and a forward @id/ in a layout.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
cp -r src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A "$T/assets" -J "$G" -F "$T/app.ap_"

# Library code reads its own package's R: each gets one whose classes extend the app's.
r=$G/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
classes=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$r")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$APP" ] && continue
  mkdir -p "$G/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for c in $classes; do echo "    public static class $c extends $APP.R.$c {}"; done
    echo "}"; } > "$G/${p//.//}/R.java"
done

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
