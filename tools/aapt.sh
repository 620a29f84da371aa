#!/usr/bin/env bash
# Build step run by the pom: unpacks the AARs that Maven copied, puts their classes on the class path
# (main AARs in target/classes, test AARs in target/test-classes), and runs Debian's aapt once over the
# app's and the AARs' resources, for R and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    # Classes extracted by the last run go first, so no class of an older version stays behind.
    if [ -f "$t/extracted-$scope.txt" ]; then (cd "$out" && xargs -r -d '\n' rm -f < "$t/extracted-$scope.txt"); fi
    : > "$t/extracted-$scope.txt"
    for aar in "$t/aars-$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qo "$jar" -d "$out"
            unzip -Z1 "$jar" | grep -v '/$' >> "$t/extracted-$scope.txt" || true
        done
        [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
        # aapt2-only spellings that Debian's aapt rejects, rewritten with the same meaning.
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[A-Za-z]+") format="[a-z|]+"#\1#g' \
            -e 's#<attr format="[a-z|]+" (name="android:[A-Za-z]+")#<attr \1#g' {} +
        find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i -E 's#="@id/#="@+id/#g' {} +
        res+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        case $pkg in androidx.recyclerview|androidx.navigation.common) ;; *) [ -s "$d/R.txt" ] && packages+=("$pkg") ;; esac
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" "${res[@]}" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=chabi.aatuae.com.maher.vpn.chabi
CONFIG
