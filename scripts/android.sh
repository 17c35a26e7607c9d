#!/usr/bin/env bash
# What an Android build does before compiling, for this Maven build: unpacks the AARs that
# copy-dependencies left in target/aar (test-only ones in target/aar-test) into the class folders,
# and has aapt make R for the app and every AAR with resources, and the resource package that
# Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-res $t/generated-sources/r && mkdir -p $t/aar-res $t/generated-sources/r $t/classes $t/test-classes
res=() pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar-res/$name out=$t/classes
  case $aar in $t/aar-test/*) [ -e "$t/aar/$name.aar" ] && continue; out=$t/test-classes ;; esac
  mkdir -p "$dir/cls"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$dir/cls"; done
  # Kotlin finds top-level functions through META-INF/*.kotlin_module: keep each AAR's own.
  for m in "$dir"/cls/META-INF/*.kotlin_module; do [ -e "$m" ] && mv "$m" "$dir/cls/META-INF/$name-$(basename "$m")"; done
  cp -r "$dir"/cls/. "$out"/
  # aapt 1 reads neither <id name=""/> nor android: attributes that API 29 lacks.
  if [ -d "$dir/res" ]; then
    rm -rf "$dir"/res/values-v31
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
aapt package -f --auto-add-overlay -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
