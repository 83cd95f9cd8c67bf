#!/bin/sh
# Compiles the app's and the AARs' resources with aapt and writes R.java for every package.
set -e
T=${1:-target}
mkdir -p $T/generated-sources/r $T/aapt
S="-S src/main/res"
PK=""
for d in $T/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then
    # aapt 1 reads <item type="id"> but not the short <id> form.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g; /<attr name="android:lStar"/d' {} +
    find "$d/res" -name '*.xml' -exec sed -i 's| android:lStar="[^"]*"||g' {} +
    S="$S -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && PK="$PK:$p"
done
# Debian's framework-res predates android:dataExtractionRules (API 31): aapt reads a copy without it.
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${PK#:}" -F $T/resources.ap_
# The app's own R.java is kept in src/main/java; its ids are pinned by res/values/public.xml.
rm -f $T/generated-sources/r/com/mivovo/ie/R.java
