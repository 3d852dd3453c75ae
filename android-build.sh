#!/usr/bin/env bash
# Does what Android's Gradle plugin would, for `mvn`: takes Capacitor from npm, unpacks the AARs
# that maven-dependency-plugin copied to target/aar, and links every resource with Debian's aapt
# into target/resources.ap_ and the R classes of Capacitor and the libraries.
# mg.groupecpe.mobile and androidx.viewpager keep their committed R classes.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf "$t/aar-x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/assets" "$t/generated-sources/r" "$t/classes"
res=(-S src/main/res -S "$cap/res")
pkgs=
for aar in "$t"/aar/*.aar; do
  dir="$t/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$t/classes" && jar xf "$OLDPWD/$jar")
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id name="x"/> (aapt2's form).
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$pkg" = androidx.viewpager ] || pkgs+=":$pkg"
  fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
  -F "$t/resources.ap_"
