#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/aars: puts each AAR's classes into target/classes and
# makes R and target/resources.ap_ with Debian's aapt from the app's and the AARs' resources.
set -e
base=../..
mkdir -p ../classes ../generated-sources/r
S=; P=
for a in *.aar; do
  d=${a%.aar}; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d ../classes; fi; done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  # This aapt knows ids only in the <item type="id"> form.
  if [ -f "$d/res/values/values.xml" ]; then sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"; fi
  if [ -s "$d/R.txt" ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
aapt package -f -m --auto-add-overlay -M $base/src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $base/src/main/res $S -A $base/src/main/assets \
  --custom-package com.o16i.languagereadingbooks --extra-packages "${P#:}" -J ../generated-sources/r -F ../resources.ap_
