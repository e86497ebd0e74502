#!/usr/bin/env bash
# Maven's generate-sources step: fetches the AndroidX libraries listed in android-libs.txt (each
# alone, no transitive resolution), unpacks their classes into target/classes, and runs Debian's
# aapt for R (app and libraries, compiled into target/classes) and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/gen
if [ ! -f $t/libs.done ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v p; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < android-libs.txt
    echo '</dependencies></project>'
  } > $t/libs-pom.xml
  mvn -B -q -f $t/libs-pom.xml dependency:copy-dependencies -DoutputDirectory=libs
  for f in $t/libs/*; do
    case $f in
      *.aar)
        d=$t/aar/$(basename "$f" .aar)
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
        if [ -d "$d/res" ]; then
          rm -rf "$d"/res/*-v[3-9][0-9]*
          find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
        fi ;;
      *) unzip -qo "$f" -d $t/classes ;;
    esac
  done
  touch $t/libs.done
fi
res=() pkgs=()
for d in $t/aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m -J $t/gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
