#!/usr/bin/env bash
# Run by Maven in process-sources: unpacks the AARs that pom.xml copied to target/aar onto the
# class path (target/classes), links the resources into target/realfeel.apk with Debian's aapt
# (Robolectric loads it) and compiles the libraries' R classes. The app's R is the committed R.java.
set -euo pipefail
T=target; mkdir -p $T/classes $T/gen
res=() pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  # aapt v1 knows no <id name=…/> and no android:lStar (API 31).
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p $T/manifest
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/manifest/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/realfeel.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java ! -path '*/com/lorvirex/realfeel/*')
