#!/usr/bin/env bash
# Android step of the Maven build, run by exec-maven-plugin in generate-sources.
#
# Input : target/aar/main.path   AARs of compile/runtime scope } colon-separated paths in ~/.m2,
#         target/aar/all.path    AARs of every scope           } written by dependency:build-classpath
#         (an AAR in all.path but not in main.path is test-only, e.g. androidx.test:monitor)
#         $MANIFEST, $RES_DIR, $ASSETS_DIR of the app
# Output: target/classes/              classes.jar (+ libs/*.jar) of every main AAR
#         target/test-classes/         classes.jar of every test-only AAR
#         target/generated-sources/aapt/   R.java for the app package, for $EXTRA_PACKAGES and
#                                      for every AAR that has resources (non-empty R.txt)
#         target/robolectric/resources.ap_  compiled resources + assets that Robolectric loads
#
# Needs Debian packages: aapt, android-framework-res, unzip.
set -euo pipefail

: "${BUILD_DIR:?}" "${MANIFEST:?}" "${RES_DIR:?}" "${ASSETS_DIR:?}" "${FRAMEWORK_RES:?}"
EXTRA_PACKAGES="${EXTRA_PACKAGES:-}"
SCRIPT="$(readlink -f "$0")"
for tool in aapt unzip; do
  command -v "$tool" > /dev/null || { echo "android-resources: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-resources: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

AAR_DIR="$BUILD_DIR/aar"
EXPLODED="$AAR_DIR/exploded"
EXTRACTED="$AAR_DIR/extracted-files.txt"   # what was unzipped into target/(test-)classes
GEN_DIR="$BUILD_DIR/generated-sources/aapt"
OUT_DIR="$BUILD_DIR/robolectric"
APK="$OUT_DIR/resources.ap_"
STAMP="$OUT_DIR/.android-resources.stamp"   # holds the inputs' signature

aars() { tr ':' '\n' < "$AAR_DIR/$1.path" | grep -v '^$' || true; }
signature="$(aars main; echo ---; aars all; echo ---; echo "$MANIFEST $RES_DIR $ASSETS_DIR $FRAMEWORK_RES $EXTRA_PACKAGES")"

# Skip when nothing changed since the last run (keeps a second `mvn test` fast).
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ "$signature" = "$(cat "$STAMP")" ] \
   && [ -z "$(find "$MANIFEST" "$RES_DIR" "$ASSETS_DIR" "$SCRIPT" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "android-resources: up to date"
  exit 0
fi

# Undo the previous run: unpacked AARs, generated R, and AAR classes in target/(test-)classes.
if [ -f "$EXTRACTED" ]; then tr '\n' '\0' < "$EXTRACTED" | xargs -0 rm -f --; fi
rm -rf "$EXPLODED" "$GEN_DIR" "$EXTRACTED" "$STAMP"
mkdir -p "$EXPLODED" "$GEN_DIR" "$OUT_DIR" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

res_args=()
asset_args=()
app_assets=()
if [ -d "$ASSETS_DIR" ]; then app_assets=(-A "$ASSETS_DIR"); fi
packages="$EXTRA_PACKAGES"
main_aars="$(aars main)"

for aar in $(aars all); do   # Maven's order: direct dependencies first, like AGP
  if grep -qxF -- "$aar" <<< "$main_aars"; then
    classes_out="$BUILD_DIR/classes"
  else
    classes_out="$BUILD_DIR/test-classes"
  fi
  dir="$EXPLODED/$(basename "$aar" .aar)"
  if [ -e "$dir" ]; then dir="$dir-$(cksum <<< "$aar" | cut -d' ' -f1)"; fi   # same name, other groupId
  mkdir -p "$dir"
  unzip -qq -o "$aar" -d "$dir"

  # 1) the AAR's code onto the compile/test classpath
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qq -o "$jar" -d "$classes_out"
      unzip -Z1 "$jar" | grep -v '/$' | sed "s#^#$classes_out/#" >> "$EXTRACTED"
    fi
  done

  # 2) the AAR's resources and assets into the one aapt run
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    # aapt v1 rejects the <id name="..."/> shorthand that newer AGP writes into AARs
    find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ] && [ -n "$(find "$dir/assets" -type f -print -quit)" ]; then
    asset_args+=(-A "$dir/assets")
  fi

  # 3) an R class in the library's own package if it has resources
  if [ -s "$dir/R.txt" ]; then
    pkg="$(sed -n -E 's/.*[[:space:]]package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    packages="${packages:+$packages:}$pkg"
  fi
done

# App res first: with several -S, the first match wins; --auto-add-overlay lets later
# directories add resources that the app's res/ does not have.
cmd=(aapt package -f -m --auto-add-overlay
     -M "$MANIFEST"
     -S "$RES_DIR" "${res_args[@]}"
     "${app_assets[@]}" "${asset_args[@]}"
     -I "$FRAMEWORK_RES"
     -J "$GEN_DIR"
     ${packages:+--extra-packages "$packages"}
     -F "$APK")
printf '%q ' "${cmd[@]}" > "$OUT_DIR/aapt-command.txt"
"${cmd[@]}"
# the project holds its own Manifest class (custom permissions); aapt's copy would duplicate it
find "$GEN_DIR" -name Manifest.java -delete
printf '%s' "$signature" > "$STAMP"
echo "android-resources: $(find "$GEN_DIR" -name R.java | wc -l) R classes, $APK"
