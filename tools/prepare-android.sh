#!/usr/bin/env bash
# Puts the AndroidX and Compose AARs that Maven copied to target/aars on the class path (their
# classes go into target/classes, test-only ones into target/test-classes) and makes R and the
# resource table (target/resources.ap_, read by Robolectric) with Debian's aapt.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(-S src/main/res)
packages=()
for scope in main test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ] && continue
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
# The API 29 framework table has no "microphone" service type; Robolectric reads the full manifest.
mkdir -p "$T/aapt"
sed 's/microphone|//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" "${res[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar; with the attribute gone it is the app's lStar.
find "$T/generated-sources/r" -name R.java -exec grep -l 'int ColorStateListItem_lStar' {} + | while read -r r; do
  sed -i 's|\(public static final int ColorStateListItem_lStar = \([^;]*\);\)|\1 public static final int ColorStateListItem_android_lStar = \2;|' "$r"
done
