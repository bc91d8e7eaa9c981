#!/usr/bin/env bash
# Run by Maven in process-sources, as Maven puts no AAR on a class path: fetches the AARs below,
# unpacks their classes into target/classes, links the resources into target/realfeel.apk (which
# Robolectric loads) and compiles the libraries' R classes. The app's R is the committed R.java.
set -euo pipefail
C=1.7.6 L=2.8.7 T=target
AARS=(
  androidx.compose.ui:ui{,-graphics,-text,-unit,-util,-geometry,-test,-test-junit4}-android:$C
  androidx.compose.runtime:runtime{,-saveable}-android:$C
  androidx.compose.foundation:foundation{,-layout}-android:$C
  androidx.compose.animation:animation{,-core}-android:$C
  androidx.compose.material:material-ripple-android:$C
  androidx.compose.material3:material3-android:1.3.1
  androidx.activity:activity{,-compose}:1.9.3
  androidx.core:core{,-ktx}:1.13.1
  androidx.arch.core:core-runtime:2.2.0
  androidx.lifecycle:lifecycle-{runtime,viewmodel,runtime-compose}-android:$L
  androidx.lifecycle:lifecycle-viewmodel-savedstate:$L
  androidx.savedstate:savedstate:1.2.1
  androidx.customview:customview-poolingcontainer:1.0.0
  androidx.emoji2:emoji2:1.3.0
  androidx.test:monitor:1.8.0 androidx.test:core:1.6.1 androidx.test.ext:junit:1.2.1
  androidx.test.espresso:espresso-{core,idling-resource}:3.7.0
  androidx.tracing:tracing:1.2.0
)
mkdir -p $T/aar $T/classes $T/gen $T/manifest
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>.</outputDirectory><artifactItems>'
  for c in "${AARS[@]}"; do IFS=: read -r g a v <<< "$c"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $T/aar/pom.xml
mvn -q -B -f $T/aar/pom.xml dependency:copy
res=() pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  # aapt v1 knows no <id name=…/> and no android:lStar (API 31).
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/manifest/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/realfeel.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java ! -path '*/com/lorvirex/realfeel/*')
