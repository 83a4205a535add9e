#!/bin/bash
# Run by Maven before compiling. The AARs that copy-dependencies put in target/aar are unpacked:
# their classes join target/classes, and aapt links their resources with the app's into the R
# classes (target/r) and the resources apk (target/resources.ap_) that Robolectric reads.
set -e
cd target
rm -rf r
mkdir -p classes r
res=()
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$lib" ]; then (cd classes && jar xf "../$lib"); fi
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
rm -rf classes/META-INF
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J r -F resources.ap_
