#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory.
# In : target/aar/*.aar  (every AAR dependency, copied there by maven-dependency-plugin)
# Out: target/classes/**                    classes.jar of every AAR, unpacked (compile + test classpath)
#      target/generated-sources/r/**/R.java R of the app (com.valvira.mf900) and of each AAR with resources
#      target/resources.ap_                 binary resource APK (manifest, resources.arsc, res/, assets/)
#      target/test-classes/com/android/tools/test_config.properties  tells Robolectric where it is
set -eu
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v "$tool" >/dev/null ||
    { echo "android-res.sh: '$tool' not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] ||
  { echo "android-res.sh: $FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=""
packages=""
for aar in "$T"/aar/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$T/classes"
  # An AAR with resources gets its own R class (android.support.v7.appcompat.R, ...).
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args="$res_args -S $d/res"
    packages="$packages:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
assets_args=""
if [ -d src/main/assets ]; then assets_args="-A src/main/assets"; fi

# The first -S wins; --auto-add-overlay lets the library dirs add their resources.
# No --non-constant-id: every R field is 'static final' (the app switches on R.id values);
# the AAR bytecode reads R fields with getstatic, which works on final fields too.
# No --no-crunch: it would also skip compiling the AARs' .9.png files.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $res_args $assets_args \
  -I "$FRAMEWORK" \
  --extra-packages "${packages#:}" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.valvira.mf900
PROPS
