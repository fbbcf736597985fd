#!/bin/bash
# Makes the R classes and the resource table with aapt (v1), and puts the aars' classes on the class path.
set -e
cd "$(dirname "$0")"
T=target
res=()
pkgs=()
for a in $T/aars/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    if [ -d "$d/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/>
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -f "$d/classes.jar" ]; then
        mkdir -p $T/classes
        unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
