#!/usr/bin/env bash
# Android part of the Maven build (generate-sources), run by maven-antrun-plugin.
# 1. Unpacks the AAR dependencies that maven-dependency-plugin copied to $OUT/aar and merges
#    their classes into $OUT/android-libs/android-libs.jar (javac -extdirs, surefire class path).
# 2. Runs Debian's aapt on src/main/res and each library's res/ to make R.java and app.apk.
# 3. Writes com/android/tools/test_config.properties so that Robolectric finds app.apk.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
OUT=${1:-$ROOT/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

X=$OUT/aar-x
rm -rf "$X" "$OUT/android-libs" "$OUT/generated-sources/r"
mkdir -p "$X" "$OUT/android-libs/classes" "$OUT/generated-sources/r"
packages=()
res_args=()
for aar in "$OUT"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$X/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$OUT/android-libs/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not read <id name="x"/> in values
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
    res_args+=(-S "$d/res")
  fi
done
(cd "$OUT/android-libs/classes" && jar cf ../android-libs.jar .)
rm -rf "$OUT/android-libs/classes"

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" -F "$OUT/app.apk"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$OUT/app.apk
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.service.secretary
EOF
