#!/bin/bash
# Run by pom.xml in generate-sources: unpacks each AAR's classes into target/classes and runs
# Debian's aapt over the app's and the libraries' resources, writing R.java for the app and each
# library package, and the resource apk that Robolectric loads (target/app.ap_).
set -e
T=target; R=$T/generated-sources/r
mkdir -p $T/classes $R $T/aar-res
RES="-S src/main/res"; PKGS=
if [ -d src/main/assets ]; then RES="$RES -A src/main/assets"; fi
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar-res/$n
  rm -rf $d; mkdir -p $d
  (cd $d && unzip -qo ../../../$a)
  if [ -f $d/classes.jar ]; then (cd $T/classes && unzip -qo ../aar-res/$n/classes.jar -x 'META-INF/*' || [ $? = 11 ]); fi
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m -J $R -M src/main/AndroidManifest.xml $RES --auto-add-overlay \
  --extra-packages ${PKGS#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
