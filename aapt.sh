#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies left in target/aar, puts their
# classes on the class paths, and packs src/main/res with the AARs' res (Debian's aapt v1) into
# target/resources.ap_ and the libraries' R classes, for Robolectric.
set -e
cd "$(dirname "$0")"
t=$PWD/target; x=$t/aar/x
rm -rf "$x" "$t/gen"; mkdir -p "$x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  n=$(basename "$a" .aar); d=$x/$n; out=$t/classes
  [[ $a == */test/* ]] && { [ -d "$d" ] && continue; out=$t/test-classes; }
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] || continue
  # aapt v1 reads neither <id name=".."/> nor the API-31 attribute android:lStar
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F "$t/resources.ap_" -J "$t/gen" --custom-package "${pkgs[0]}" --extra-packages "$extra"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.talnonor.melder\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
