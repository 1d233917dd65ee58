# Run by Maven at process-sources: puts the AARs' classes on the class path, compiles the app's res with theirs
# into the resource apk that Robolectric reads, and compiles the androidx R classes that aapt writes.
set -e
T=target; S=; P=
rm -rf $T/aar/x $T/gen; mkdir -p $T/classes $T/gen $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
  d=$T/aar/x/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  [ -d $d/res ] || continue
  find $d/res -maxdepth 1 | grep -E -- '-v(3[1-9]|[4-9][0-9])$' | xargs rm -rf
  find $d/res -name '*.xml' -exec sed -i -E 's|<id name=("[^"]*") */>|<item type="id" name=\1/>|; /<attr name="android:lStar"\/>/d' {} +
  S="$S -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/gen --extra-packages ${P#:}
javac -nowarn -d $T/classes $(find $T/gen -name R.java ! -path '*/qualalio/*')
echo "android_resource_apk=$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
