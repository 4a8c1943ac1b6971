#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): does the Android build's part with Debian's aapt.
# 1. unpacks the AARs that Maven copied to target/aars and target/test-aars, their classes into
#    target/classes and target/test-classes;
# 2. patches the AARs' resources so that aapt v1 takes them, and runs aapt: R classes into
#    target/generated-sources/r, the resource apk into target/robolectric;
# 3. writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, classes dir
  mkdir -p "$2"
  for d in "$1"/*/; do
    [ -f "$d/.unpacked" ] && continue
    (cd "$d" && for a in *.aar; do unzip -qo "$a"; done)
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$2"
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
        -e 's/(<attr[^>]*)format="[^"]*"([^>]*name="android:)/\1\2/g' {} +
      find "$d/res" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) \
        -exec sed -i 's/="@id\//="@+id\//g' {} +
    fi
    touch "$d/.unpacked"
  done
}
unpack $T/aars $T/classes
[ -d $T/test-aars ] && unpack $T/test-aars $T/test-classes

RES_ARGS=(-S src/main/res)
PKGS=com.maven.mavenflip:com.quamevan.authnossa:br.com.privarel.lgpd
for d in $T/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r $T/robolectric/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/robolectric/assets/
rm -f $T/robolectric/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  "${RES_ARGS[@]}" -A $T/robolectric/assets -J $T/generated-sources/r --extra-packages "$PKGS" \
  -F $T/robolectric/resources.ap_ > $T/aapt.log 2>&1 || { grep -v "nothing matches overlay" $T/aapt.log; exit 1; }

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_merged_assets=$PWD/$T/robolectric/assets
android_custom_package=com.quamevan.pio
EOF
