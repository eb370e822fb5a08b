#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): AAR classes onto the class path, resources through Debian's aapt
# (app res plus every AAR's res).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "prepare: aapt and android-framework-res are needed (apt-get install aapt android-framework-res)" >&2; exit 1; }
mkdir -p $T/classes $T/aar $T/generated-sources

# 1. AARs: classes.jar and libs/*.jar into target/classes, res fixed for aapt v1
packages=()
resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/aar/$name
  if [ ! -f $out/.done ] || [ "$aar" -nt $out/.done ]; then
    rm -rf $out; mkdir -p $out
    unzip -q -o "$aar" -d $out
    for jar in $out/classes.jar $out/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'module-info.class' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*/module-info.class' -d $T/classes
    done
    if [ -d $out/res ]; then
      find $out/res -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      find $out/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e 's/<attr name="android:lStar"\s*\/>//g' -e 's/android:lStar="[^"]*"//g' {} +
    fi
    touch $out/.done
  fi
  if [ -d $out/res ] && [ -n "$(ls -A $out/res)" ]; then resdirs+=(-S $out/res); fi
  if [ -s $out/R.txt ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/AndroidManifest.xml | head -1)")
  fi
done

# 2. Resources: a public.xml from R.java keeps its ids for every resource that res defines
RJ=src/main/java/com/brinorel/lifecompanion/android/R.java
PUB=$T/res-public/values
mkdir -p $PUB
python3 build/public_xml.py $RJ src/main/res > $PUB/public.xml
GEN=$T/generated-sources/r
rm -rf $GEN $T/r-check; mkdir -p $GEN $T/r-check
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res -S $T/res-public "${resdirs[@]}" \
  --custom-package com.brinorel.lifecompanion.android --extra-packages "$extra" \
  -J $GEN -F $T/resources.ap_ >/dev/null
# aapt's R for the app must give R.java's ids; the written R.java is the one that is built
python3 build/public_xml.py --check $RJ $GEN/com/brinorel/lifecompanion/android/R.java
rm -f $GEN/com/brinorel/lifecompanion/android/R.java

# 3. Robolectric finds the resources through test_config.properties
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brinorel.lifecompanion.android
PROPS
