# In place of the Android Gradle plugin: AAR classes onto the class path, aapt's R and resources.
set -e
cd target
rm -rf aar res gen pkgs
mkdir -p aar classes test-classes gen
cp -r ../src/main/res res
mv res/navigation/* res/xml; rmdir res/navigation
sed -i s/@navigation/@xml/ res/layout/*.xml
S="-S res"
for a in aars/*.aar; do
  d=aar/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  find $d -path '*/res/*.xml' | xargs -r sed -i 's/<id name=/<item type="id" name=/; s/"@id\//"@+id\//g; s/ format="[a-z|]*" name="android:/ name="android:/g'
  sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml >>pkgs
done
aapt p -f -m --auto-add-overlay -J gen -M ../src/main/AndroidManifest.xml $S -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
R=gen/com/p97/authui/R.java
sed -i 's/static final class/static class/' $R
for p in $(sort -u pkgs); do
  f=gen/${p//.//}/R.java
  mkdir -p ${f%/R.java}
  (echo "package $p; public class R {"; sed -n 's/.*static class \([a-z]*\).*/public static class \1 extends com.p97.authui.R.\1 {}/p' $R; echo "}") >$f
done
javac -nowarn -d classes $(find gen -name R.java)
unzip -qo native.jar 'native/linux/aarch64/*' -d test-classes
