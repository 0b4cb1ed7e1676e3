#!/usr/bin/env bash
# Build step, run by Maven after it copies the AARs: puts each AAR's classes on the class path
# (main ones in target/classes, test ones in target/test-classes), links the app's resources with
# every AAR's through Debian's aapt into R.java (the app's and each library's package) and a
# resource APK, and tells Robolectric where that APK and the manifest lie.
set -eu
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for kind in classes test-classes; do
  dir=$t/aar; [ "$kind" = test-classes ] && dir=$t/aar-test
  for f in "$dir"/*.aar; do
    [ -f "$f" ] || continue
    a=${f%.aar}
    unzip -qo "$f" -d "$a"
    [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d "$t/$kind"
    [ -d "$a/res" ] && res+=(-S "$a/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.com.arresto.arresto_connect
PROPS
