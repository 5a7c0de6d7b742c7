#!/usr/bin/env bash
# Run by pom.xml in target/: unpacks each AAR that Maven copied to target/aar (its classes into
# target/classes), then links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, and their R classes into target/gen. The app keeps its own R.java.
# $1: the app's src/main, $2: framework-res.apk
set -e
rm -rf aar-x gen
mkdir -p aar-x gen classes
res=
pkgs=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ]; then
    # aapt v1 takes ids in values only as <item type="id">.
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    fi
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m -M "$1/AndroidManifest.xml" -S "$1/res" $res --auto-add-overlay \
  -I "$2" -F resources.ap_ -J gen --extra-packages "${pkgs#:}"
rm gen/com/quavonia/kiosk/R.java
