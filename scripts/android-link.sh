#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for test AARs) and links every resource with Debian's aapt:
# R classes for the libraries, and the resource apk (assets included) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for kind in main test; do
    classes=$target/classes; [ $kind = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        [ $kind = main ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v10 knows no aapt2 shorthand <id name="x"/>.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item name="\1" type="id"/>#g' {} +
            res+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done
done
rm -rf "$target/assets" "$target/generated-sources/r" && mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$target/assets" -J "$target/generated-sources/r" \
    -F "$target/app.apk"
# The app's own R.java is committed with the same ids (res/values/public.xml).
rm "$target/generated-sources/r/ru/calvotix/opennotebook/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=ru.calvotix.opennotebook
PROPERTIES
# The notes server stand-in's self-signed certificate, trusted by the tests (javax.net.ssl.trustStore).
if [ ! -f "$target/notes-trust.p12" ]; then
    keytool -genkeypair -alias notes -keyalg RSA -keystore "$target/notes.p12" -storepass changeit -validity 3650 \
        -dname CN=notes.example -ext SAN=dns:notes.example,dns:localhost
    keytool -exportcert -alias notes -keystore "$target/notes.p12" -storepass changeit -file "$target/notes.crt"
    keytool -importcert -noprompt -alias notes -file "$target/notes.crt" -keystore "$target/notes-trust.p12" -storepass changeit
fi
