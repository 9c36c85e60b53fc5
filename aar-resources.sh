#!/usr/bin/env bash
# Run by the build (pom.xml) with the path of every AAR it resolved: unpacks each into target/aar,
# puts its classes into target/classes and links the app's and the AARs' resources with Debian's
# aapt into R.java (target/generated-sources/r) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=()
packages=()
for aar in "$@"; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 10 knows ids only in their long form
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
        fi
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
