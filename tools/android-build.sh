#!/usr/bin/env bash
# Builds what Maven can't: unpacks the .aar/.apklib libraries, runs Debian's aapt to make R and the
# resource package, tells Robolectric where they are, and makes the dispatch stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/libs
mkdir -p $T/libs $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $T/deps/*.aar $T/deps/*.apklib; do
    n=$(basename "${a%.*}")
    d=$T/libs/$n
    unzip -q -o "$a" -d "$d"
    out=$T/classes
    case $n in androidx.test.*) out=$T/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    [ "$out" = $T/classes ] || continue
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" com.ellavio.nemt_disptach_hospic_premium \
    > $T/test-classes/com/android/tools/test_config.properties
if [ ! -f $T/dispatch-trust.p12 ]; then
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -keystore $T/dispatch-server.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias localhost -keystore $T/dispatch-server.p12 -storepass changeit -file $T/dispatch.crt
    keytool -importcert -noprompt -alias localhost -file $T/dispatch.crt -keystore $T/dispatch-trust.p12 \
        -storetype PKCS12 -storepass changeit
fi
