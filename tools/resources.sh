#!/usr/bin/env bash
# Recursos Android sem Gradle: classes e res dos AARs, data binding, aapt (R e apk de recursos)
# e a configuração que o Robolectric lê. $1: classpath do gerador de data binding.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/db"
mkdir -p "$T/aar-x" "$T/db/log" "$T/db/aar-deps" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=() P=()
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/data-binding" ]; then cp "$d"/data-binding/* "$T/db/aar-deps"; fi
  if [ -d "$d/res" ]; then
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
java -cp "$1" tools/DataBindingGen.java src/main/res "$T/db"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/db/res" "${S[@]}" \
  -I "$T/android-14.jar" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.fenvitia.jshtv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
