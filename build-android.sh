#!/usr/bin/env bash
# Run by Maven after it copied the AARs to target/aar: puts their classes on the class path and links
# the resources with Debian's aapt v1 into target/app.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/classes $t/r
res=() pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $t/classes; done
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $t/framework-res \
  -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets -J $t/r --extra-packages "$pkgs" -F $t/app.ap_
# The hand-written R.java in src/main/java keeps the app's own ids.
rm $t/r/com/cybevan/app/R.java
