#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# AAR classes onto the class paths, the manifest, R classes and resources.ap_ from Debian's aapt,
# and Robolectric's test_config.properties.
set -euo pipefail
base="$1"; target="$2"; framework="$3"
pkg=com.qualevel.neural

command -v aapt >/dev/null || { echo "android-prep: aapt is missing (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-prep: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }

# 1-2. unpack each AAR; its classes go to target/classes (main) or target/test-classes (test)
for scope in main test; do
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  mkdir -p "$out" "$target/aar/$scope/x"
  stamp="$target/aar/$scope/x/.stamp"
  list=$(ls "$target/aar/$scope"/*.aar 2>/dev/null | sort | xargs -r md5sum | md5sum)
  if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ] && [ -d "$out/androidx" -o "$scope" = test ]; then continue; fi
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$target/aar/$scope/x/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; rm -f "$out/META-INF/MANIFEST.MF"
    done
  done
  echo "$list" > "$stamp"
done

# 3. the manifest, with the activity that ui-test-manifest brings for createComposeRule()
manifest="$target/AndroidManifest.xml"
cp "$base/src/main/AndroidManifest.xml" "$manifest"
if ls "$target/aar/test"/*ui-test-manifest*.aar >/dev/null 2>&1; then
  sed -i 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' "$manifest"
fi

# 4. library resources (rewritten for aapt v1), then R for the app and every library package
rm -rf "$target/aar-res" "$target/generated-sources/aapt"; mkdir -p "$target/aar-res" "$target/generated-sources/aapt"
resargs=(-S "$base/src/main/res"); extra=()
for dir in "$target"/aar/*/x/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
    resargs+=(-S "$target/aar-res/$name")
  fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && extra+=("$p")
  fi
done
extras=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" "${resargs[@]}" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_" --output-text-symbols "$target" \
  --extra-packages "$extras"

# 5. where Robolectric finds the manifest and resources
mkdir -p "$target/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$manifest"
  echo "android_resource_apk=$target/resources.ap_"
  [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
  echo "android_custom_package=$pkg"
} > "$target/test-classes/com/android/tools/test_config.properties"

