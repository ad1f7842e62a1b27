#!/bin/sh
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, joins them
# to the build and compiles all resources with Debian's aapt.
#  - each AAR's classes.jar (and libs/*.jar) goes into target/classes (androidx.test: test-classes)
#  - the app's res/ and every AAR's res/ become one resource apk, target/app.ap_, with the
#    R classes of the AAR packages in target/generated-sources/aapt (the app keeps its own R.java)
#  - Robolectric finds the apk through test_config.properties
set -e
T="$1"
B="$(cd "$(dirname "$0")" && pwd)"
GEN="$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN" "$T/assets"
RES="-S $B/src/main/res"
PKGS=""
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"; unzip -q "$a" -d "$d"
  out="$T/classes"
  case "$(basename "$d")" in monitor) out="$T/test-classes" ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -oq "$j" -d "$out"
  done
  # Debian's aapt reads ids only in the <item type="id"> form, and its framework (API 29) has no
  # android:lStar: a local attr android_lStar keeps the R field ColorStateListItem_android_lStar
  [ -d "$d/res/values" ] && sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$d"/res/values/*.xml
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" --extra-packages "${PKGS#:}" -F "$T/app.ap_"
# the app's R is the first commit's src/main/java/com/zenverel/poweramp/R.java
rm -f "$GEN/com/zenverel/poweramp/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/app.ap_
android_custom_package=com.zenverel.poweramp
EOF
