#!/bin/bash
# Android build steps Maven lacks (run by pom.xml after the AARs are copied to target/aar/):
# AAR classes into target/classes, AAR res/ adjusted for Debian's old aapt, the manifest and resources the
# Firebase build steps would add, aapt -> resource apk + R, R for each library that reads its own, and
# Robolectric's test_config.properties. Skipped while its output is newer than its inputs.
set -euo pipefail; shopt -s nullglob
T=$PWD/target
M=$T/AndroidManifest.xml
APK=$T/player-res.apk
if [ -f "$APK" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build pom.xml -newer "$APK" 2>/dev/null)" ]; then exit 0; fi
J=$T/generated-sources/r
rm -rf "$T/aar-res" "$J"
mkdir -p "$T/classes" "$T/aar-res" "$J" "$T/assets" "$T/test-classes/com/android/tools"
S=(-S src/main/res) PKGS=()
for a in "$T"/aar/*.aar; do
    n=$(basename "$a" .aar) d=$T/aar/$n
    rm -rf "$d" && unzip -qqo "$a" '*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    for j in "$d"/libs/*.jar; do unzip -qqo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null; done
    if [ -f "$d/classes.jar" ]; then
        unzip -qqo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
        unzip -p "$d/classes.jar" "*.class" 2>/dev/null | grep -caF "${p//.//}/R\$" >/dev/null && PKGS+=("$p")
    fi
    [ -d "$d/res" ] || continue
    cp -r "$d/res" "$T/aar-res/$n"
    S+=(-S "$T/aar-res/$n")
done
# Manifest merge, the one part the app needs: Firebase finds its components through the meta-data of
# ComponentDiscoveryService, which each Firebase library's manifest adds to.
regs=$(grep -ho 'com\.google\.firebase\.components:[A-Za-z0-9_.]*' "$T"/aar/*/AndroidManifest.xml | sort -u |
    sed 's|.*|<meta-data android:name="&" android:value="com.google.firebase.components.ComponentRegistrar"/>|' | tr -d '\n')
sed "s|</application>|<service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">$regs</service>&|" \
    src/main/AndroidManifest.xml > "$M"
# The build id the Crashlytics Gradle plugin would add as a resource (Crashlytics refuses to start without).
mkdir -p "$T/gen-res/values"
echo "<resources><string name=\"com.google.firebase.crashlytics.mapping_file_id\">$(date +%s%N | md5sum | cut -c1-32)</string></resources>" \
    > "$T/gen-res/values/crashlytics.xml"
S+=(-S "$T/gen-res")
# Folders for API 31+ name system colours this aapt lacks; then the syntax it predates (android:lStar
# becomes a local attr, so that core still finds its R field).
find "$T/aar-res" -mindepth 2 -maxdepth 2 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
find "$T/aar-res" -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g; s/<\/id>/<\/item>/g; /<macro /d' \
    -e 's/ android:lStar="[^"]*"//g; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/"@id\//"@+id\//g' \
    -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
aapt package -f --auto-add-overlay -M "$M" -I /usr/share/android-framework-res/framework-res.apk \
    "${S[@]}" -F "$APK" -J "$J" || { rm -f "$APK"; exit 1; }
app=$(grep -m1 '^package ' "$J/R.java")
for p in "${PKGS[@]}"; do
    mkdir -p "$J/${p//.//}"
    sed "s/^$app/package $p;/" "$J/R.java" > "$J/${p//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$APK
android_merged_manifest=$M
android_merged_assets=$T/assets
android_custom_package=com.weltera.player
EOF
