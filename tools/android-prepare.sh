#!/usr/bin/env bash
# Maven puts no AAR on a class path and AARs carry no R classes: this unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, generates R with
# Debian's aapt and tells Robolectric where the app's manifest, assets and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" src/main/assets

unpack() { # $1: folder of AARs, $2: class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        # the test scope repeats the main AARs, whose classes are on the class path already
        [ "$1" != "$target/aars/main" ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir=$target/aars/unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res_args=() packages=()
for dir in "$target"/aars/unpacked/*/; do
    [ -f "$dir/R.txt" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dravelia.lagubts.kumpulanlagubtsoffline
PROPS
