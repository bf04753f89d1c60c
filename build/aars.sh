#!/bin/bash
# Puts the AARs' classes on the class path and generates R for the app and every AAR package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar/x $t/r
packages=()
resdirs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # Exit 11: a jar that holds only a manifest.
        [ -f "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; }
      done
      if [ -d "$dir/res" ]; then
        # Debian's aapt (API 29) knows neither aapt2's <id name/> form nor android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      fi
      touch "$dir/.done"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf $t/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages "$extra" -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
