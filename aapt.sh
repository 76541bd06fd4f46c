#!/bin/bash
# Puts the AARs that Maven copied to target/aar on the class path, and makes R and the
# resource apk (target/app.apk, which Robolectric reads) from the app's and the AARs' resources.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/r
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes
    if [ -d "$d/res/values" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
