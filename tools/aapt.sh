#!/bin/sh
# Compiles src/main/res with the resources of the AAR dependencies into target/resources.ap_
# and writes an R class for every library package into target/gen. The app's own R is the
# committed src/main/java/app/privimex/R.java; tools/public.py pins our resources to its ids.
set -e
cd "$(dirname "$0")/.."
python3 tools/public.py
rm -rf target/aarres target/gen && mkdir -p target/aarres target/gen
S=""; PK=""
for f in target/aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" 'res/*' AndroidManifest.xml R.txt -d "target/aarres/$n" 2>/dev/null || true
  [ -s "target/aarres/$n/R.txt" ] && PK="$PK $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aarres/$n/AndroidManifest.xml")"
  [ -d "target/aarres/$n/res" ] && S="$S -S target/aarres/$n/res"
done
# aapt 1 knows neither <id/> items nor attributes newer than its framework
find target/aarres -name '*.xml' -path '*/res/*' | xargs sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d; s/ android:lStar="[^"]*"//g'
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/gen
for p in $PK; do
  d=target/gen/$(echo "$p" | tr . /); mkdir -p "$d"
  sed "s/^package .*;/package $p;/" target/gen/R.java > "$d/R.java"
done
rm target/gen/R.java
