#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# and runs aapt once over the app's resources and theirs to make R and the resource package.
set -e
T=target
rm -rf $T/aar/x && mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
RES=""
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in $T/aar/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # exit code 11: the jar holds nothing but META-INF
      if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    [ $kind = main ] && [ -d "$d/res" ] && RES="$RES -S $d/res"
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.transition \
  -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.pelsaro.and.vote
P
