#!/usr/bin/env bash
# Android steps of the Maven build (pom.xml runs this in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar and target/aar-test and puts
# their classes on the class path, makes R for the app and each library with resources using
# Debian's aapt, writes app.unroll.BuildConfig, and tells Robolectric where the manifest and
# resources are.
set -euo pipefail
AAPT=$1 FRAMEWORK=$2 SDK=$3
BASE=$(pwd)
T=$BASE/target

unpack() { # folder of .aar files, class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' -d "$2"
    done
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither aapt2's short <id name="x"/> nor API 31's android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.unroll
PROPS

GEN=$T/generated-sources/r
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build/android.sh -newer "$T/resources.ap_" 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$GEN"; mkdir -p "$GEN/app/unroll"
RES=() PKGS=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
"$AAPT" package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version "$SDK" \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${RES[@]}" \
  -J "$GEN" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# androidx.core reads ColorStateListItem_android_lStar, which aapt v1 can't make.
grep -rl 'ColorStateListItem_lStar' "$GEN" | xargs -r sed -i \
  's/\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/'
cat > "$GEN/app/unroll/BuildConfig.java" <<JAVA
package app.unroll;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
JAVA
javac --release 17 -nowarn -d "$T/classes" $(find "$GEN" -name '*.java')
