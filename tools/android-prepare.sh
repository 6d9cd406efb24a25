#!/usr/bin/env bash
# Run by Maven (generate-sources): gets the npm packages, unpacks the AARs that
# maven-dependency-plugin copied to target/aar, and has Debian's aapt build the
# resource table and the R classes of every library package.
set -euo pipefail
cd "$(dirname "$0")/.."

[ -d node_modules/@capacitor/android ] && [ -d node_modules/@capgo/capacitor-social-login ] \
    || npm ci --ignore-scripts --no-audit --no-fund

out=target/android
gen=target/generated-sources/android
rm -rf "$out" "$gen"
mkdir -p "$out/aar" "$gen" target/classes

# Only the marker interface of the social-login package is compiled.
social=ee/forgr/capacitor/social/login/ModifiedMainActivityForSocialLoginPlugin.java
mkdir -p "$gen/$(dirname $social)"
cp "node_modules/@capgo/capacitor-social-login/android/src/main/java/$social" "$gen/$social"

capacitor=node_modules/@capacitor/android/capacitor/src/main
res_dirs=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 takes <item type="id" name="x"/> where aapt2 writes <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_dirs+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

aapt package -f --auto-add-overlay -m \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A $capacitor/assets \
    -F "$out/resources.ap_" -J "$gen" --extra-packages "$packages"
# com.zensalix.app keeps the R that src/main/java gives it.
rm "$gen/com/zensalix/app/R.java"
