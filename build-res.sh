#!/bin/sh
# What Gradle's Android plugin would do: unpack the aars onto the classpath and make R with aapt.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target; rm -rf $t/aars $t/gen $t/assets; mkdir -p $t/aars $t/classes $t/gen $t/assets
S=; P=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ ! -d $d/res ] || { S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; }
done
sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/; s/<id name=/<item type="id" name=/' $t/aars/*/res/values*/*.xml
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res $S -A $t/assets --extra-packages $P -J $t/gen -F $t/resources.ap_
rm $t/gen/com/raltatia/gamesbundle/R.java
