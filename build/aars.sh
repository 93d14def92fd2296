#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path, runs aapt over the app's res and theirs, writes the
# config that Robolectric reads, and makes the server stand-in's key for 127.0.0.1.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    # androidx.test comes with Robolectric and belongs to the tests only
    case $name in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.melritra.pandect
PROPS
if [ ! -f $t/stub-trust.jks ]; then
    keytool -genkeypair -keystore $t/stub.jks -storepass changeit -keypass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=ip:127.0.0.1,dns:localhost 2>/dev/null
    keytool -exportcert -keystore $t/stub.jks -storepass changeit -alias stub -file $t/stub.cer
    keytool -importcert -noprompt -keystore $t/stub-trust.jks -storepass changeit -alias stub \
        -file $t/stub.cer 2>/dev/null
fi
