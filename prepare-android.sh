#!/bin/sh
# Maven's generate-sources step: unpacks the AARs' classes onto the class paths, merges their
# resources with the app's, and has Debian's aapt make R for the app and each library package.
set -e
mkdir -p src/main/assets target/classes target/generated-sources/r target/test-classes/com/android/tools target/aar-res
res="-S src/main/res"
packages=""
for a in target/aar/*.aar; do
  unzip -p "$a" classes.jar > target/c.jar && unzip -qo target/c.jar -d target/classes
  if unzip -l "$a" | grep -q " res/"; then
    name=$(basename "$a" .aar)
    rm -rf "target/aar-res/$name" && unzip -qo "$a" 'res/*' AndroidManifest.xml -d "target/aar-res/$name"
    # Debian's aapt reads <item type="id"> where aapt2 also takes <id>.
    find "target/aar-res/$name/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S target/aar-res/$name/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar-res/$name/AndroidManifest.xml" | head -1)"
  fi
done
for a in target/test-aar/*.aar; do
  unzip -p "$a" classes.jar > target/c.jar && unzip -qo target/c.jar -d target/test-classes
done
rm -f target/c.jar
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=target/resources.ap_\nandroid_merged_assets=src/main/assets\nandroid_custom_package=it.dt.scopa.ui\n' \
  > target/test-classes/com/android/tools/test_config.properties
