#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, links the app's
# res/ with theirs through Debian's aapt (R.java and the resource package Robolectric loads),
# and fetches the Cordova framework (npm cordova-android) with the patch in stubs/.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
gen="$t/generated-sources"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$gen/r" "$t/aar-x"

# 1. AARs: classes into target/classes, res/ rewritten for aapt 1.
if [ ! -f "$t/aar-x/.done" ]; then
  for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d="$t/aar-x/$name"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"
    done
    true
  done
  python3 "$base/build/fix_res.py" "$t/aar-x"
  touch "$t/aar-x/.done"
fi

# 2. aapt: one resource package for the app and every library.
res_args=(); pkgs="com.pridalia.dps.mobile.sdk"
for d in "$t"/aar-x/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
rm -rf "$gen/r"; mkdir -p "$gen/r" "$t/assets"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen/r" -F "$t/resources.ap_" --extra-packages "$pkgs"
# financial/atomic/transact/R.java is written by hand in src/main/java (ids pinned by public.xml).
rm -f "$gen/r/financial/atomic/transact/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.brilanex.mobile.branch
EOF

# 3. Cordova framework from npm, patched.
if [ ! -f "$gen/cordova/.done" ]; then
  rm -rf "$t/cordova" "$gen/cordova"; mkdir -p "$t/cordova" "$gen/cordova"
  (cd "$t/cordova" && npm pack --silent cordova-android@10.1.2 >/dev/null && tar xzf cordova-android-10.1.2.tgz)
  cp -r "$t/cordova/package/framework/src/." "$gen/cordova/"
  find "$gen/cordova" -type f ! -name '*.java' -delete
  (cd "$gen/cordova" && patch -s -p1 < "$base/stubs/cordova-engine-client.patch")
  touch "$gen/cordova/.done"
fi
