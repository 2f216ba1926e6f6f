#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, joins their classes to the class folders and
# makes R with Debian's aapt (see pom.xml). Argument: the project's root.
set -euo pipefail
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # $1 aar folder, $2 class folder
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    # test AARs that main already has are skipped
    if [ "$1" = $T/aar/test ] && [ -e $T/aar/main/$name.aar ]; then continue; fi
    dir="$1/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && unzip -qo "../$name.aar")
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; fi
      done
    fi
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

res=(-S src/main/res)
pkgs=()
for dir in $T/aar/main/*/; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.gardemex.khmernovelstory
PROPS
