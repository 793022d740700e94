#!/bin/bash
# Unpacks the AARs onto the class path and makes R and the resources .ap_ with Debian's aapt.
set -e
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/test-aar $T/generated-sources/r
mkdir -p $T/aar $T/test-aar $T/classes $T/test-classes $T/generated-sources/r
unpack() { # aar-dir unpack-dir classes-dir
  for f in $1/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    mkdir -p "$2/$n" && unzip -qo "$f" -d "$2/$n"
    for j in "$2/$n/classes.jar" "$2/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$3" || [ $? -eq 11 ]; fi
    done
  done
}
unpack $T/aar-files $T/aar $T/classes
unpack $T/test-aar-files $T/test-aar $T/test-classes
RES="-S src/main/res"
PKGS=""
for d in $T/aar/*; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I $FRAMEWORK --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(realpath $T)/resources.ap_
android_custom_package=com.alreno.photoscannerpdfpro
PROPS
