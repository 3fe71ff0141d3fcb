# Called by Maven before compiling: puts the classes of the AARs on the class path, makes R and the
# resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
t=$PWD/target
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
done
mkdir -p $t/r
# androidx.startup and WorkManager read their own R classes at run time
aapt package -f -m -J $t/r -M src/main/AndroidManifest.xml -S src/main/res \
  -S $t/aar/startup-runtime/res -S $t/aar/work-runtime/res --auto-add-overlay \
  --extra-packages androidx.startup:androidx.work \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cz.syvarex.shake.flashlight
END
