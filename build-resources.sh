#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the aar dependencies that Maven copied to target/aar
# (their classes into target/classes or target/test-classes), compiles the app's resources with
# the aars' ones into target/resources.apk with aapt, and tells Robolectric where the apk is.
set -eu
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S src/main/res)
packages=()

unpack() { # aar folder, classes folder
  for aar in "$target"/aar/$1/*.aar; do
    # The test folder holds the main aars too.
    if [ "$1" = test ] && [ -f "$target/aar/main/$(basename "$aar")" ]; then continue; fi
    dir=$target/aar/unpacked-$1/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2"; fi
    done
    if [ "$1" = main ] && [ -d "$dir/res" ]; then
      # aapt reads the <id name="x"/> shorthand of newer aars only as <item type="id" .../>.
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
      fi
    fi
  done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
unpack main "$target/classes"
unpack test "$target/test-classes"

gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.apk"
# The committed R.java is the app's R; aapt's copy of it is dropped.
rm -f "$gen/s/snv/fmclassics/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=s.snv.fmclassics
EOF
