#!/usr/bin/env bash
# Run by Maven in generate-sources: unzips the AARs that maven-dependency-plugin copied (their classes
# into target/classes, the test AARs into target/test-classes), then runs Debian's aapt over the app's
# and the libraries' res/ to make R for nl.vallelix.candid and the library packages, and the resource
# apk that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

stamp=$( { ls $T/aars $T/test-aars; find src/main/res src/main/AndroidManifest.xml build/prepare.sh -type f -exec md5sum {} +; } | md5sum | cut -d' ' -f1)
if [ -f $T/prepare.stamp ] && [ "$(cat $T/prepare.stamp)" = "$stamp" ] && [ -f $T/resources.ap_ ]; then
  exit 0
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unjar() { # jar, destination: classes and Kotlin module files, without manifests and multi-release parts
  unzip -qq -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' '*.SF' '*.RSA' 2>/dev/null || true
}

res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" $T/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" $T/classes; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # only the packages whose bytecode reads its own R get an R class
  if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && { unzip -p "$dir/classes.jar" || :; } | grep -aq "${pkg//.//}/R\\$"; then
    packages+=("$pkg")
  fi
done
for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir=$T/aar/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" $T/test-classes
done

# library XML that aapt v1 rejects
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
find $T/aar -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/resources.ap_
# aapt's javadoc makes the R files several times larger
find $T/generated-sources/r -name R.java -exec sed -i -e '/^\s*\/\*\*/,/\*\//d' {} +

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $T/resources.ap_)
android_custom_package=nl.vallelix.candid
EOF
echo "$stamp" > $T/prepare.stamp
