#!/usr/bin/env bash
# What Maven can't do for an Android app: it puts the AARs' classes on the class paths, makes R and
# the resource package with aapt, and tells Robolectric where they are.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    unzip -qo "$aar" -d "${aar%.aar}"
done
# unzip's 11: the jar holds nothing beside META-INF
for jar in $t/aars/*/classes.jar $t/aars/*/libs/*.jar; do
    unzip -qo "$jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
done
for jar in $t/test-aars/*/classes.jar; do
    unzip -qo "$jar" -d $t/test-classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
done
res=() packages=()
for aar in $t/aars/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixrevik.etraf
END
