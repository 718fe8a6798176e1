#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path and makes R and the
# resources apk with Debian's aapt, plus the config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/generated-test-resources/config/com/android/tools

unpack() { # aar, classes folder
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  return 0
}

res=(); pkgs=()
for f in $T/aars/main/*.aar; do
  unpack "$f" $T/classes
  d=$T/aar/$(basename "$f" .aar)
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for f in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$f")" ] || unpack "$f" $T/test-classes
done

# aapt 1 reads no aapt2 syntax: rewrite the three forms the libraries use.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' {} +
find $T/aar -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res[@]}" -J $T/generated-sources/r -F $T/resources.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > $T/generated-test-resources/config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=mv.com.stelco.adha
PROPS
