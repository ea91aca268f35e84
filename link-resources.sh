#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied, their classes onto
# the class path, and links the app's resources with theirs and Capacitor's by Debian's aapt into the
# resource table and assets that Robolectric loads.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/lstar && mkdir -p $t/aar $t/classes $t/test-classes $t/assets $t/lstar/res/values $t/generated-sources/aapt
res=(-S src/main/res -S $cap/res) pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for a in $t/aars/$scope/*.aar; do
    d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
    [ $scope = main ] || continue
    [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
    [ -d "$d/res" ] || continue
    # aapt1 knows no <id name=".."/> shorthand.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
cp $cap/assets/native-bridge.js $t/assets/; [ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
# androidx.core uses android:lStar, which Android 10's framework-res lacks: a tiny package declares it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I /usr/share/android-framework-res/framework-res.apk -F $t/lstar.apk
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_ -J $t/generated-sources/aapt
