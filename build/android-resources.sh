#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and runs Debian's aapt
# to make the R classes and the resource file that Robolectric reads.
set -eu
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar"
res_args=() packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$kind/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      # aapt 29 refuses a format on an android: attribute inside declare-styleable.
      find "$dir/res" -name '*.xml' -exec perl -pi -e 's/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorrano.terminus
PROPS
