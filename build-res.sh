#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unzips the classes of each AAR in target/aars into target/classes,
# links the AARs' and the app's resources with aapt2 into target/resources.ap_ and R classes, and tells
# Robolectric where the manifest and the linked resources are.
set -e
T=$PWD/target
mkdir -p $T/classes $T/res $T/gen $T/test-classes/com/android/tools
packages=
for aar in $T/aars/*.aar; do
  name=$(basename $aar .aar); dir=$T/aar/$name
  rm -rf $dir; mkdir -p $dir; unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $T/classes; done
  [ -n "$(ls -A $dir/res 2>/dev/null)" ] && aapt2 compile --dir $dir/res -o $T/res/$name.zip
  [ -s $dir/R.txt ] && packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
aapt2 compile --dir src/main/res -o $T/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java $T/gen --extra-packages ${packages#:} --auto-add-overlay \
  $T/res/*.zip -R $T/app.zip
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.blackstar.apps.randomnumbergenerator
END
