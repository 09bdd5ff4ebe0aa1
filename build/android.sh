#!/bin/sh
# Android steps of the Maven build (run by maven-antrun-plugin in generate-sources):
#  1. unpacks each AAR that Maven copied to target/aars (target/test-aars for tests) and puts its
#     classes where javac, kotlinc and surefire see them;
#  2. makes the R classes with Debian's aapt from src/main/res and the AARs' res;
#  3. writes BuildConfig with the product flavor (google or amazon);
#  4. builds the stand-in native libraries from stubs/native.
# usage: android.sh BASEDIR BUILDDIR FRAMEWORK_RES_APK JAVA_HOME FLAVOR
set -eu
base=$1; build=$2; framework=$3; jhome=$4; flavor=$5

unpack() { # unpack AAR_DIR CLASSES_DIR
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$build/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt v1 (framework API 29) reads neither API 31+ values nor <id name="x"/>
      rm -rf "$dir"/res/values-v3*
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      fi
    fi
    mkdir -p "$2"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
  done
  return 0
}
unpack "$build/aars" "$build/classes"
unpack "$build/test-aars" "$build/test-classes"

# R: the app's package, plus each AAR's package whose R.txt is not empty, plus org.cocos2dx.lib
# and the captcha module's package, whose files use their own R with the same ids.
res_args="-S $base/src/main/res"
packages="org.cocos2dx.lib:com.meldelix.authentication.captchaviewcontroller"
for aar in "$build"/aars/*.aar; do
  [ -f "$aar" ] || continue
  dir=$build/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args="$res_args -S $dir/res"; fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
mkdir -p "$build/generated-sources/r"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -J "$build/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  $res_args -I "$framework" --extra-packages "$packages" -F "$build/resources.ap_"

# BuildConfig, as the Android build writes it for the flavor built (-Dapp.flavor=amazon)
cat > "$build/generated-sources/r/com/meldelix/wizardofoz/BuildConfig.java" <<EOF
package com.meldelix.wizardofoz;

/** Written by build/android.sh, as the Android build writes it. */
public final class BuildConfig {
  public static final String FLAVOR = "$flavor";
}
EOF

# Stand-in native libraries: each is loaded with System.loadLibrary by the loading fragment
mkdir -p "$build/native"
for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  lib=$(basename "$c" .c)
  out=$build/native/lib$lib.so
  if [ ! -f "$out" ] || [ "$c" -nt "$out" ]; then
    gcc -shared -fPIC -O1 -I"$jhome/include" -I"$jhome/include/linux" -o "$out" "$c"
  fi
done
