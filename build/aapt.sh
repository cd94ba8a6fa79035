#!/bin/bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AARs that copy-dependencies left in target/aar/{main,test}:
# their classes.jar and libs/*.jar go to target/classes (main) or target/test-classes (test-only), always on the class
# paths. Then links the app's and the AARs' resources with aapt v1 (Android 10) into target/aapt/resources.ap_ for
# Robolectric and writes each library's R.java to target/generated-sources/aapt. The hand-written
# src/main/java/com/example/f64/R.java stays the app's R (res/values/public.xml keeps its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; GEN=$T/generated-sources/aapt; U=$T/aar-unpacked
rm -rf "$GEN" "$U" $T/aapt; mkdir -p "$GEN" "$U" $T/aapt $T/classes $T/test-classes
res=(); pkgs=()
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*/*.aar; do
        d=$U/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi; done
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
    done
done
# aapt v1 knows neither <id name="x"/> in values files nor android:lStar (API 31): patch the unpacked copies only.
find $U -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
# Nor the manifest attributes of API 31+; Robolectric still reads the full manifest (test_config.properties).
sed -E 's/ android:(dataExtractionRules|localeConfig|usesPermissionFlags)="[^"]*"//' src/main/AndroidManifest.xml \
    > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F $T/aapt/resources.ap_ \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm "$GEN"/com/example/f64/R.java
# androidx.core reads ColorStateListItem_android_lStar first and falls back to ColorStateListItem_lStar.
find "$GEN" -name R.java -exec sed -i -E \
    's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
