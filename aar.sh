#!/bin/sh
# Unpack each AAR into target/classes, link its resources and ours with aapt2, compile R.
set -e
cd target
mkdir -p r classes
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || aapt2 compile --dir "$d/res" -o "$d.zip"
done
aapt2 compile --dir ../src/main/res -o main.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  --auto-add-overlay -o resources.ap_ --java r dependency/*.zip main.zip --extra-packages \
  androidx.core:androidx.fragment:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.camera.view
javac -nowarn -d classes $(find r -name R.java)
