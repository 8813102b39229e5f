#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class path, links the app's resources with theirs through Debian's aapt into
# target/res.apk and R (the app's and each AAR package's), and derives ResourceIds from the app's R.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
gen=$T/generated-sources/r
rm -rf $T/aar-x "$gen"
mkdir -p $T/aar-x "$gen" $T/classes $T/test-classes

res=()
pkgs=(jaltetix.mobilegip.gip_csu)
unpack() { # unpack <aar dir> <classes dir>
    [ -d "$1" ] || return 0
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != $T/aar ] && [ -e $T/aar/"$(basename "$aar")" ] && continue
        d=$T/aar-x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2"
        if [ -d "$d/res" ]; then
            # aapt v1 does not read <id name="x"/> in values
            find "$d/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$d/res")
        fi
        pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && pkgs+=("$pkg")
    done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I "$framework" -J "$gen" -F $T/res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# ResourceIds is aapt's R under other names
sed -e 's/public final class R {/public final class ResourceIds {/' \
    -e 's/class string {/class StringRes {/' -e 's/class id {/class IdRes2 {/' \
    -e 's/class layout {/class LayoutRes {/' -e 's/class drawable {/class DrawableRes {/' \
    -e 's/class color {/class ColorRes {/' -e 's/class bool {/class BoolRes {/' \
    -e 's/class integer {/class IntegerRes {/' -e 's/class array {/class ArrayRes {/' \
    "$gen/jaltetix/phone/app/R.java" > "$gen/jaltetix/phone/app/ResourceIds.java"
